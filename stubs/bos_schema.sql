-- Stand-in for the platform's and the other modules' entity tables (base data, org views, bank data, rates, funds, investments, financing costs, app parameters).
CREATE TABLE bos_user (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(50));
CREATE TABLE bd_country (id BIGINT PRIMARY KEY, name VARCHAR(50), twocountrycode VARCHAR(2), threecountrycode VARCHAR(3));
-- parent: the administrative parent (NULL for the root org); currency: the org's base currency
CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), parent BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id));
-- org views; currency: the view's base currency
CREATE TABLE fbd_companysysviewsch (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100), currency BIGINT REFERENCES bd_currency(id));
-- org tree of each view: one row per org, parent NULL for the view's root
CREATE TABLE fbd_orgstructure (id BIGINT PRIMARY KEY, orgview BIGINT REFERENCES fbd_companysysviewsch(id), org BIGINT REFERENCES bos_org(id), parent BIGINT REFERENCES bos_org(id));
-- a user may use the org view, and the org in it
CREATE TABLE fbd_userorgperm (id BIGINT PRIMARY KEY, "user" BIGINT REFERENCES bos_user(id), orgview BIGINT REFERENCES fbd_companysysviewsch(id), org BIGINT REFERENCES bos_org(id));
CREATE TABLE bd_bankcate (id BIGINT PRIMARY KEY, name VARCHAR(100));
-- type: '1' settlement centre, '3' finance company, other codes for banks etc.
CREATE TABLE bd_finorgtype (id BIGINT PRIMARY KEY, name VARCHAR(100), "type" VARCHAR(10));
-- financial institutions; org: the group org it is (internal institutions only)
CREATE TABLE bd_finorginfo (id BIGINT PRIMARY KEY, name VARCHAR(100), org BIGINT REFERENCES bos_org(id),
  bank_cate BIGINT REFERENCES bd_bankcate(id), finorgtype BIGINT REFERENCES bd_finorgtype(id), country BIGINT REFERENCES bd_country(id));
CREATE TABLE bd_accountbanks (id BIGINT PRIMARY KEY, bankaccountnumber VARCHAR(50), name VARCHAR(100), company BIGINT REFERENCES bos_org(id),
  bank BIGINT REFERENCES bd_finorginfo(id));
CREATE TABLE bei_transdetail (id BIGINT PRIMARY KEY, company BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id),
  bank BIGINT REFERENCES bd_finorginfo(id), bizdate TIMESTAMP, creditamount DECIMAL(23,10) DEFAULT 0, debitamount DECIMAL(23,10) DEFAULT 0);
-- 1 unit of currency = rate units of tocurrency from effectdate on
CREATE TABLE bd_exrate (id BIGINT PRIMARY KEY, currency BIGINT REFERENCES bd_currency(id), tocurrency BIGINT REFERENCES bd_currency(id),
  rate DECIMAL(23,10), effectdate DATE);
-- account balances: amount is the balance from bizdate on (the latest row up to a date counts); fundtype 0 = bank deposits
CREATE TABLE fbp_fundbalance (id BIGINT PRIMARY KEY, company BIGINT REFERENCES bos_org(id), accountbank BIGINT REFERENCES bd_accountbanks(id),
  currency BIGINT REFERENCES bd_currency(id), fundtype INT DEFAULT 0, bizdate DATE, amount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE cim_investvarieties (id BIGINT PRIMARY KEY, name VARCHAR(100), investtype VARCHAR(20));
-- wealth-product subscriptions; bank: where the money is invested
CREATE TABLE cim_finsubscribe (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), bank BIGINT REFERENCES bd_finorginfo(id),
  currency BIGINT REFERENCES bd_currency(id), billstatus VARCHAR(10), finservicestatus VARCHAR(30), tradechannel VARCHAR(20), bebankstatus VARCHAR(20),
  isrenewal VARCHAR(1) DEFAULT '0', valuedate DATE, cleardate DATE, amount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE cim_deposit (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), bank BIGINT REFERENCES bd_finorginfo(id),
  currency BIGINT REFERENCES bd_currency(id), investvarieties BIGINT REFERENCES cim_investvarieties(id), billstatus VARCHAR(10), bizstatus VARCHAR(30),
  tradechannel VARCHAR(20), bebankstatus VARCHAR(20), isredepositgenerate VARCHAR(1) DEFAULT '0', intdate DATE, cleardate DATE, amount DECIMAL(23,10) DEFAULT 0);
-- financing costs (interest) by date; creditortype 'company' (inter-company loans) and 'settlecenter' rows count only with those finance flags
CREATE TABLE fbp_financecost (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id),
  creditortype VARCHAR(20) DEFAULT 'bank', bizdate DATE, amount DECIMAL(23,10) DEFAULT 0);
-- app parameters per org (org NULL: the app-wide value)
CREATE TABLE bos_appparam (id BIGINT PRIMARY KEY, appid VARCHAR(50), org BIGINT REFERENCES bos_org(id), paramkey VARCHAR(100), paramvalue VARCHAR(200));
CREATE TABLE bos_appcustomparam (id BIGINT PRIMARY KEY, appid VARCHAR(50), paramkey VARCHAR(100), paramvalue VARCHAR(200));
