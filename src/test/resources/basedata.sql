-- Orgs 100 > 110 > 111 and 100 > 120 in view 16 (110 and 120 are control units, 111 is not).
merge into t_org_org key (fid) values (100, 'G100', '集团'), (110, 'E110', '华东公司'), (111, 'E111', '上海工厂'), (120, 'S120', '华南公司');
merge into t_org_viewschema key (fid) values (16, '16', '基础资料视图');
merge into t_org_structure key (fid) values (1, 16, 100, 0, '100', '1'), (2, 16, 110, 100, '100!110', '1'),
    (3, 16, 111, 110, '100!110!111', '0'), (4, 16, 120, 100, '100!120', '1');
-- Assistant data: categories of strategy 6, 5 and 7, and one with no view or strategy.
merge into T_BAS_ASSISTANTDATA key (fid) values (1, 'C6', '单位', 16, '6', 100), (2, 'C5', '颜色', 16, '5', 110),
    (3, 'C7', '税率', 16, '7', 100), (4, 'C0', '等级', null, null, 100);
merge into t_bas_assistantdataentry key (fid) values (11, 'A100', '个', 1, 100), (12, 'A110', '箱', 1, 110),
    (13, 'A111', '托', 1, 111), (14, 'A120', '件', 1, 120), (21, 'B110', '红', 2, 110), (22, 'B111', '蓝', 2, 111),
    (31, 'T100', '13%', 3, 100), (32, 'T110', '9%', 3, 110);
-- A controlled entity, its four tables and its control setting.
merge into t_meta_entity key (fnumber) values ('bd_material', 't_bd_material', 'basedata', 'bos', '物料',
    'createorg:bos_org,masterid:bd_material,parent:bd_material');
create table if not exists t_bd_material (fid bigint primary key, fnumber varchar(50), fname varchar(100), fmasterid bigint,
    fcreateorgid bigint, fctrlstrategy varchar(1), fparentid bigint default 0);
create table if not exists t_bd_materialUseReg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint, fisassign char(1), fctrlstrategy varchar(1));
create table if not exists t_bd_material_U (fdataid bigint, fuseorgid bigint);
create table if not exists t_bd_materialExc (fdataid bigint, fcreateorgid bigint, fuseorgid bigint);
merge into t_bd_ctrlsetting (fentity, fctrlviewid) key (fentity) values ('bd_material', 16);
-- 1001 free, created by 100, assigned to 110 and 120; 1002 step, created by 100, assigned to 110 and 111;
-- 1003 free, created by 110.
insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values
    (1001, 'M-FREE', '螺丝', 1001, 100, '2'), (1002, 'M-STEP', '螺母', 1002, 100, '1'), (1003, 'M-110', '垫片', 1003, 110, '2');
insert into t_bd_materialUseReg values (1001, 100, 100, '0', '2'), (1001, 110, 100, '1', '2'), (1001, 120, 100, '1', '2'),
    (1002, 100, 100, '0', '1'), (1002, 110, 100, '1', '1'), (1002, 111, 100, '1', '1'), (1003, 110, 110, '0', '2');
insert into t_bd_material_U values (1001, 100), (1001, 110), (1001, 120), (1002, 100), (1002, 110), (1002, 111), (1003, 110);
-- User 1 may run the assignment query in 100 and 110.
insert into t_perm_userperm values (1, 100, 'bd_material', '80513208000000ac'), (1, 110, 'bd_material', '80513208000000ac');
