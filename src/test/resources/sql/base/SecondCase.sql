pre->user=>create table T_USER (ID int)
del->user=>drop table T_USER
