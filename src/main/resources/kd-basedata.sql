-- The base data control settings: one row per controlled entity.
create table if not exists t_bd_ctrlsetting (fentity varchar(80) primary key, fctrlviewid bigint,
    fmasteridprop varchar(50) default 'masterid', fnewmodel char(1) default '0', ftreetype char(1) default '0',
    fothermaster char(1) default '0', fversion char(1) default '0', fsystem char(1) default '0',
    fctrlplugin varchar(200), fextservice varchar(200));
