# data the case needs, by centre
pre->number=>create table T_NUM (NUM varchar(11))
pre->number=>insert into T_NUM values ('18600000001'), ('18600000002')
pre->card=>create table T_CARD (ICCID varchar(20))

del->number=>drop table T_NUM
del->card=>drop table T_CARD
