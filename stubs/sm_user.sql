-- Stand-in for the account system pcmc: its user table and one sample user (demo / demo123).
create table if not exists sm_user (userid varchar(32) primary key, usercode varchar(64) not null unique, userpwd varchar(64), username varchar(64));
merge into sm_user (userid, usercode, userpwd, username) key (userid) values ('10001', 'demo', 'demo123', 'Demo User');
