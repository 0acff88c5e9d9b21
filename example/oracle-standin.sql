-- The Oracle stand-in's content for example/oracle.properties: the database, two tables of SCOTT and
-- committed redo from SCN 1000001 on. EMP is on the white list, DEPT is not.
INSERT INTO V$DATABASE VALUES ('ORCL', 1000000);
INSERT INTO ALL_TABLES VALUES ('SCOTT', 'EMP'), ('SCOTT', 'DEPT');
INSERT INTO ALL_TAB_COLUMNS VALUES ('SCOTT', 'EMP', 'ID', 'NUMBER', 1), ('SCOTT', 'EMP', 'NAME', 'VARCHAR2', 2),
    ('SCOTT', 'DEPT', 'ID', 'NUMBER', 1);
INSERT INTO LOGMNR_REDO VALUES
    (1000001, 1000002, TIMESTAMP '2026-12-16 10:00:00', 'INSERT', 1, 'SCOTT', 'EMP', 'AAAR3sAAEAAAACXAAA',
     'insert into "SCOTT"."EMP"("ID","NAME") values (''1'',''Smith'');'),
    (1000003, 1000004, TIMESTAMP '2026-12-16 10:00:01', 'INSERT', 1, 'SCOTT', 'EMP', 'AAAR3sAAEAAAACXAAB',
     'insert into "SCOTT"."EMP"("ID","NAME") values (''2'',''O''''Brien'');'),
    (1000005, 1000006, TIMESTAMP '2026-12-16 10:00:02', 'INSERT', 1, 'SCOTT', 'DEPT', 'AAAR3tAAEAAAACXAAA',
     'insert into "SCOTT"."DEPT"("ID") values (''10'');'),
    (1000007, 1000008, TIMESTAMP '2026-12-16 10:00:03', 'UPDATE', 3, 'SCOTT', 'EMP', 'AAAR3sAAEAAAACXAAA',
     'update "SCOTT"."EMP" set "NAME" = ''Jones'' where "ID" = ''1'' and "NAME" = ''Smith'';'),
    (1000009, 1000010, TIMESTAMP '2026-12-16 10:00:04', 'DELETE', 2, 'SCOTT', 'EMP', 'AAAR3sAAEAAAACXAAB',
     'delete from "SCOTT"."EMP" where "ID" = ''2'' and "NAME" = ''O''''Brien'';');
