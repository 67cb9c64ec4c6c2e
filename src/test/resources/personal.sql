-- 110 personalises 100's step datum 1002: its copy 1005, 1002 set aside for 110, 110 uses the copy.
insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values (1005, 'M-STEP', '螺母(华东)', 1002, 110, '1');
insert into t_bd_materialUseReg values (1005, 110, 110, '0', '1');
insert into t_bd_materialExc values (1002, 100, 110);
delete from t_bd_material_U where fdataid = 1002 and fuseorgid = 110;
insert into t_bd_material_U values (1005, 110);
