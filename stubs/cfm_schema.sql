-- Stand-in for the financing module's (cfm) entities this module reads: bonds, loans, finance leases and repayment bills, only the fields used.
-- billstatus: 'A' saved, 'C' audited. creditortype: 'bank' (creditor is a bd_finorginfo id), 'company' (creditor is a bos_org id,
-- an inter-company loan) or 'other' (textcreditor only). A plan entry e_planamount is the principal due on e_plandate.
CREATE TABLE cfm_loanbill_bond (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1) DEFAULT 'A', org BIGINT REFERENCES bos_org(id),
  currency BIGINT REFERENCES bd_currency(id), drawamount DECIMAL(23,10) DEFAULT 0, loanrate DECIMAL(23,10) DEFAULT 0,
  startintdate DATE, expiredate DATE, perpetualbond BOOLEAN DEFAULT FALSE);
-- bond investors: e_investorid a bd_finorginfo id, e_isselfsubscribe the part the issuer's group bought itself
CREATE TABLE cfm_loanbill_bond_investor_entry (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES cfm_loanbill_bond(id),
  e_investortype VARCHAR(20), e_investorid BIGINT, e_investorname VARCHAR(200), e_investamount DECIMAL(23,10) DEFAULT 0,
  e_isselfsubscribe BOOLEAN DEFAULT FALSE);
CREATE TABLE cfm_loanbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1) DEFAULT 'A', org BIGINT REFERENCES bos_org(id),
  currency BIGINT REFERENCES bd_currency(id), creditortype VARCHAR(20) DEFAULT 'bank', creditor BIGINT, textcreditor VARCHAR(200),
  drawamount DECIMAL(23,10) DEFAULT 0, loanrate DECIMAL(23,10) DEFAULT 0, startintdate DATE, expiredate DATE);
CREATE TABLE cfm_loanbill_repayplan_entry (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES cfm_loanbill(id),
  e_plandate DATE, e_planamount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE cfm_leasebill (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1) DEFAULT 'A', org BIGINT REFERENCES bos_org(id),
  currency BIGINT REFERENCES bd_currency(id), creditortype VARCHAR(20) DEFAULT 'bank', creditor BIGINT, textcreditor VARCHAR(200),
  drawamount DECIMAL(23,10) DEFAULT 0, loanrate DECIMAL(23,10) DEFAULT 0, startintdate DATE, expiredate DATE);
CREATE TABLE cfm_leasebill_repayplan_entry (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES cfm_leasebill(id),
  e_plandate DATE, e_planamount DECIMAL(23,10) DEFAULT 0);
-- repayments: loans.e_loanbill a loan, lease or bond id, a buyback bill (isbuyback) records in buyback_entry which investor
-- entry (e_investentryid) of which bond (e_bondbillno) was bought back
CREATE TABLE cfm_repaymentbill (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1) DEFAULT 'A', bizdate DATE,
  isbuyback BOOLEAN DEFAULT FALSE);
CREATE TABLE cfm_repaymentbill_loans (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES cfm_repaymentbill(id), e_loanbill BIGINT,
  e_repayamount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE cfm_repaymentbill_buyback_entry (id BIGINT PRIMARY KEY, parent BIGINT REFERENCES cfm_repaymentbill(id),
  e_bondbillno BIGINT REFERENCES cfm_loanbill_bond(id), e_investentryid BIGINT, e_buybackamt DECIMAL(23,10) DEFAULT 0);
