-- Example shop data for the README's start line: two scales, three categories, four items and
-- five weighing lines, one of them for an item that does not exist and so is not sent.
RUNSCRIPT FROM 'classpath:schema.sql';
INSERT INTO WEIGHINGSCALEMAS VALUES ('S1', '127.0.0.1', 4001), ('S2', '127.0.0.1', 4002);
INSERT INTO STKCAT7 VALUES ('C1', '冷藏保存', '猪肉'), ('C2', NULL, '苹果'), ('C3', 'NULL', NULL);
INSERT INTO STKMAS VALUES ('PORK', 'Y', 3, 'C1'), ('APPLE', 'A', 0, 'C2'), ('BREAD', 'A', 2, 'C3'), ('RICE', 'Y', NULL, NULL);
INSERT INTO WEIGHINGLINE VALUES ('1', 'PORK', 'KG', '1001', 32.5, '猪肉'), ('2', 'APPLE', 'PCS', '1002', 4.8, '苹果'),
	('3', 'BREAD', 'PCS', '1003', 6, 'Bread'), ('4', 'RICE', 'KG', '1004', 5.2, 'Rice'), ('5', 'FISH', 'KG', '1005', 40, 'Fish');
