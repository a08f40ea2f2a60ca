-- SARA status database (H2 in DB2 mode). Every table and column the SQL in
-- no.welraria.hrs.sar.database uses. Applied on each connection by the URL's
-- INIT=RUNSCRIPT FROM 'classpath:sara-schema.sql', so every statement may run again.
-- The report database's SARASTATUS table is made by NormalizedStatusDB itself.

-- Fact types by FACTID: 0 number, 1 date, 2 string, 3 combo, 4 list, 5 position, 6 area, 7 text
CREATE TABLE IF NOT EXISTS FACTSET (
  FACTID      VARCHAR(64) NOT NULL,
  LABEL       VARCHAR(20),
  FACTTYPE    INTEGER NOT NULL,
  DBVER       SMALLINT
);

-- One row per fact value of an operation (ID) or resource (ID = resource, OWNER = operation);
-- lists and areas have one row per element, numbered in INTVAL.
CREATE TABLE IF NOT EXISTS FACT (
  ID          VARCHAR(64) NOT NULL,
  FACTID      VARCHAR(64) NOT NULL,
  STRVAL      VARCHAR(250),
  INTVAL      INTEGER,
  FLOATVAL    DOUBLE,
  FLOATVAL2   DOUBLE,
  DATETIMEVAL TIMESTAMP,
  OWNER       VARCHAR(64),
  DBVER       SMALLINT,
  PRACTICE    SMALLINT DEFAULT 0,
  MODIFIED    TIMESTAMP
);
CREATE INDEX IF NOT EXISTS FACT_ID ON FACT (ID, FACTID);
CREATE INDEX IF NOT EXISTS FACT_OWNER ON FACT (OWNER);

-- Choices of combo facts; ID '*' holds the choices shared by the standard facts.
CREATE TABLE IF NOT EXISTS FACTCOMBO (
  ID          VARCHAR(64) NOT NULL,
  FACTID      VARCHAR(64) NOT NULL,
  IDX         INTEGER NOT NULL,
  STRVAL      VARCHAR(250),
  DBVER       SMALLINT
);
CREATE INDEX IF NOT EXISTS FACTCOMBO_ID ON FACTCOMBO (ID, FACTID);

-- Messages of an operation (OWNER); STRVAL is the text with its actions.
CREATE TABLE IF NOT EXISTS MSG (
  ID          VARCHAR(64) NOT NULL,
  OWNER       VARCHAR(64) NOT NULL,
  FROMVAL     VARCHAR(20),
  TOVAL       VARCHAR(20),
  GIVENDATE   TIMESTAMP,
  STRVAL      VARCHAR(32672),
  DBVER       SMALLINT
);
CREATE INDEX IF NOT EXISTS MSG_OWNER ON MSG (OWNER);

-- Operator watch log: an open session has no LOGOFFDATE.
CREATE TABLE IF NOT EXISTS WATCHLOG (
  OPERATOR    VARCHAR(64) NOT NULL,
  ROLE        VARCHAR(64),
  LOGOFFBY    VARCHAR(64),
  LOGONDATE   TIMESTAMP NOT NULL,
  LOGOFFDATE  TIMESTAMP,
  LOCATION    INTEGER NOT NULL,
  DBVER       SMALLINT
);

-- Marine (DSC) calls; OWNER is the operation the call is tied to, null while unassigned.
CREATE TABLE IF NOT EXISTS MARINECALL (
  DT          TIMESTAMP NOT NULL,
  ID          VARCHAR(64) NOT NULL,
  NAME        VARCHAR(64),
  CALLSIGN    VARCHAR(20),
  MMSI        VARCHAR(20),
  LAT         DOUBLE,
  LONG        DOUBLE,
  STATE       VARCHAR(40),
  OWNER       VARCHAR(64),
  DISTRESS    VARCHAR(40),
  RESPONSIBLE INTEGER,
  ORIGCALL    VARCHAR(32672)
);
CREATE INDEX IF NOT EXISTS MARINECALL_ID ON MARINECALL (ID);

-- Further attributes of a marine call, by call ID.
CREATE TABLE IF NOT EXISTS ATTRIBUTE (
  ID          VARCHAR(64) NOT NULL,
  NAME        VARCHAR(64) NOT NULL,
  VALUE       VARCHAR(250)
);
