-- Stand-in for the ERP platform's database: only the tables and columns the module's SQL names.

-- Production order header, entry and entry extension (Gantt analysis)
CREATE TABLE t_pom_mftorder (
    fid BIGINT,
    fbillno VARCHAR(80),
    fbillstatus VARCHAR(10)
);

CREATE TABLE t_pom_mftorderentry (
    fentryid BIGINT,
    fid BIGINT,
    ftaskstatus VARCHAR(10),
    fplanbegintime TIMESTAMP,
    fplanendtime TIMESTAMP
);

CREATE TABLE t_pom_mftorderentry_e (
    fentryid BIGINT,
    fendworktime TIMESTAMP
);

-- Bill parameters
CREATE TABLE t_bas_billparameter (
    fformid VARCHAR(100),
    fdata VARCHAR
);

-- Order link tables and their X twins
CREATE TABLE t_pom_mftorder_tc (
    fid BIGINT,
    ftbillid BIGINT,
    fttableid BIGINT,
    ftid BIGINT,
    fsbillid BIGINT,
    fstableid BIGINT,
    fsid BIGINT
);

CREATE TABLE t_pom_xmftorder_tc (
    fid BIGINT,
    ftbillid BIGINT,
    fttableid BIGINT,
    ftid BIGINT,
    fsbillid BIGINT,
    fstableid BIGINT,
    fsid BIGINT
);

CREATE TABLE t_pom_mftorder_wb (
    fid BIGINT,
    fentryid BIGINT,
    fseq INT,
    fruleverid VARCHAR(100),
    fruleitemid VARCHAR(100),
    foperate VARCHAR(100),
    fstableid BIGINT,
    fsid BIGINT,
    fsbillid BIGINT,
    fwritevalue DECIMAL(23, 10)
);

CREATE TABLE t_pom_xmftorder_wb (
    fid BIGINT,
    fentryid BIGINT,
    fseq INT,
    fruleverid VARCHAR(100),
    fruleitemid VARCHAR(100),
    foperate VARCHAR(100),
    fstableid BIGINT,
    fsid BIGINT,
    fsbillid BIGINT,
    fwritevalue DECIMAL(23, 10)
);

CREATE TABLE t_pom_mftorderentry_lk (
    fentryid BIGINT,
    fpkid BIGINT,
    fseq INT,
    fstableid BIGINT,
    fsbillid BIGINT,
    fsid BIGINT
);

CREATE TABLE t_pom_xmftorderentry_lk (
    fentryid BIGINT,
    fpkid BIGINT,
    fseq INT,
    fstableid BIGINT,
    fsbillid BIGINT,
    fsid BIGINT
);

-- Manufacture stock entries and their X maintenance twins (source type upgrade)
CREATE TABLE t_pom_manustockentry (
    fdetailid BIGINT,
    fsourcetype VARCHAR(10)
);

CREATE TABLE t_pom_manustockentry_a (
    fdetailid BIGINT,
    fisbomextend VARCHAR(10)
);

CREATE TABLE t_pom_xmanustockentry_a (
    fdetailid BIGINT,
    fentrychangetype VARCHAR(10)
);

CREATE TABLE t_pom_xmanustockentry_b (
    fdetailid BIGINT,
    fstockentryid BIGINT
);
