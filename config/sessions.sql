-- Tables of stec.iws.DatabaseSessionStore (PostgreSQL); re-runnable: it drops them first.
-- Times are timestamps; Session_Timeout holds the timeout in ms as a timestamp after
-- the epoch. Remote_Address and Data hold serialized Java objects.
SET client_min_messages = WARNING;
DROP TABLE IF EXISTS SessionData;
DROP TABLE IF EXISTS Sessions;
DROP TABLE IF EXISTS Contexts;
CREATE TABLE Contexts (
  ID SERIAL PRIMARY KEY,
  Name VARCHAR(255) NOT NULL UNIQUE
);
CREATE TABLE Sessions (
  ID SERIAL PRIMARY KEY,
  Context_ID INTEGER NOT NULL REFERENCES Contexts(ID),
  Cookie_ID VARCHAR(255) NOT NULL,
  Creation_Time TIMESTAMP WITH TIME ZONE NOT NULL,
  Last_Accessed_Time TIMESTAMP WITH TIME ZONE NOT NULL,
  Session_Timeout TIMESTAMP WITH TIME ZONE NOT NULL,
  isNew BOOLEAN NOT NULL,
  Remote_Address BYTEA,
  Expires TIMESTAMP WITH TIME ZONE,
  UNIQUE (Context_ID, Cookie_ID)
);
CREATE TABLE SessionData (
  Session_ID INTEGER NOT NULL REFERENCES Sessions(ID),
  Data BYTEA NOT NULL
);
