-- This module's own entities (tda_*), in H2 DDL: one table per entity, references as foreign keys,
-- entries as child tables <entity>_<entry> with a parent key. creator/modifier hold user ids.
CREATE TABLE tda_sysparam (id BIGINT PRIMARY KEY, cachetime INT DEFAULT 0, snaplevel INT DEFAULT 0, orgbatchcount INT DEFAULT 0,
  corethreadcount INT DEFAULT 0, maxthreadcount INT DEFAULT 0, isquerydatacache BOOLEAN DEFAULT FALSE, cachemaxdatasize INT DEFAULT 0,
  querydatacachetime INT DEFAULT 0, isopensettle BOOLEAN DEFAULT FALSE, transdetailthreshold INT DEFAULT 0,
  istdalogenable BOOLEAN DEFAULT FALSE, isdetaillogenable BOOLEAN DEFAULT FALSE, detailstoretype VARCHAR(30),
  isenabledefaultorgview BOOLEAN DEFAULT FALSE, isdetaildatastore BOOLEAN DEFAULT FALSE);
-- one record per user, amountunit: the unit amounts are shown in, theme: the page theme
CREATE TABLE tda_userdefaultset (id BIGINT PRIMARY KEY, "user" BIGINT REFERENCES bos_user(id),
  orgview BIGINT REFERENCES fbd_companysysviewsch(id), amountunit VARCHAR(20), creator BIGINT, modifier BIGINT,
  createdate TIMESTAMP, modifydate TIMESTAMP, theme VARCHAR(20));
-- detail snapshots: snap_tag the rows, fields_tag the fields (gzip + Base64), enable '1'/'0', status the bill status
CREATE TABLE tda_detailsnap (id BIGINT PRIMARY KEY, number VARCHAR(200), name VARCHAR(200),
  orgview BIGINT REFERENCES fbd_companysysviewsch(id), version VARCHAR(100), snap_tag CLOB, fields_tag CLOB, snapdate TIMESTAMP,
  rowsize INT DEFAULT 0, creator BIGINT, createtime TIMESTAMP, enable VARCHAR(1) DEFAULT '1', status VARCHAR(1) DEFAULT 'A');
-- basic settings: one record per settings entity (name), params_tag the entity's property values as a JSON object
CREATE TABLE tda_param_basic (id BIGINT PRIMARY KEY, name VARCHAR(100), nodeid VARCHAR(100), params_tag CLOB);
-- settings entities stored in tda_param_basic, a condition tag is a JSON object of bd_accountbanks path to values
CREATE TABLE tda_application_scenarios (id BIGINT PRIMARY KEY, abroadapplyconditiontag VARCHAR(4000),
  positionapplyconditiontag VARCHAR(4000), dormantapplyconditiontag VARCHAR(4000));
-- financebiz: comma-separated flags company, zerorate, settlefin
CREATE TABLE tda_finance_param (id BIGINT PRIMARY KEY, financebiz VARCHAR(200));
CREATE TABLE tda_acct_queryparamset (id BIGINT PRIMARY KEY, issettlementcenter BOOLEAN DEFAULT FALSE);
-- synthesis summary: one record per view, org, currency, month (bizdate, first day) and project
CREATE TABLE tda_synthesissumdata (id BIGINT PRIMARY KEY, orgview BIGINT REFERENCES fbd_companysysviewsch(id),
  org BIGINT REFERENCES bos_org(id), bizdate DATE, bizterm VARCHAR(7), currency BIGINT REFERENCES bd_currency(id), project VARCHAR(50),
  currmonthtotal DECIMAL(23,10) DEFAULT 0, lastmonthtotal DECIMAL(23,10) DEFAULT 0, currmonthdomestic DECIMAL(23,10) DEFAULT 0,
  lastmonthdomestic DECIMAL(23,10) DEFAULT 0, currmonthforeign DECIMAL(23,10) DEFAULT 0, lastmonthforeign DECIMAL(23,10) DEFAULT 0,
  budget DECIMAL(23,10), relbudget DECIMAL(23,10), changeamt DECIMAL(23,10) DEFAULT 0, changerate DECIMAL(23,10),
  sort INT DEFAULT 0, modifier BIGINT, modifytime TIMESTAMP);
-- decision-analysis snapshot versions, versionstate 'active' for the version in use
CREATE TABLE tda_decisanlsversion (id BIGINT PRIMARY KEY, number VARCHAR(100), orgview BIGINT REFERENCES fbd_companysysviewsch(id),
  querydate DATE, enable BOOLEAN DEFAULT FALSE, versionstate VARCHAR(20), isupdate BOOLEAN DEFAULT FALSE);
-- current assets and debts of an org for an accounting period
CREATE TABLE tda_liquiditybill (id BIGINT PRIMARY KEY, orgview BIGINT REFERENCES fbd_companysysviewsch(id),
  org BIGINT REFERENCES bos_org(id), accountyear INT DEFAULT 0, accountperiod INT DEFAULT 0,
  assetsamt DECIMAL(23,10) DEFAULT 0, debtamt DECIMAL(23,10) DEFAULT 0);
-- receivable/payable summary bills, paymentday the month (yyyy-MM), billtype the source bill entity
CREATE TABLE tda_arap_sumbill (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), paymentday VARCHAR(7), billtype VARCHAR(50));
-- large-amount bank transactions
CREATE TABLE tda_bigamountbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), bizdate DATE, creditamount DECIMAL(23,10) DEFAULT 0,
  debitamount DECIMAL(23,10) DEFAULT 0, org BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id),
  accountbank BIGINT REFERENCES bd_accountbanks(id), bank BIGINT REFERENCES bd_finorginfo(id), entityname VARCHAR(100),
  moneyflow VARCHAR(20), oppname VARCHAR(200), region VARCHAR(50), usage VARCHAR(200));
-- monthly transaction summaries (monthdate: the first day of the month), one entry row per currency and area ('domestic'/'overseas')
CREATE TABLE tda_transdetailsummary (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), monthdate DATE);
CREATE TABLE tda_transdetailsummary_entry (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES tda_transdetailsummary(id),
  currency BIGINT REFERENCES bd_currency(id), creditamount DECIMAL(23,10) DEFAULT 0, debitamount DECIMAL(23,10) DEFAULT 0,
  creditcount INT DEFAULT 0, debitcount INT DEFAULT 0, area VARCHAR(20));
