-- Tables of stec.iws.DatabaseLogger (logger.ini: logger=stec.iws.DatabaseLogger);
-- the Message and Exception columns hold serialized Java strings.
CREATE TABLE IF NOT EXISTS AccessLog (
  Date_Time TIMESTAMP NOT NULL,
  Remote_Address TEXT,
  Remote_Host TEXT,
  Remote_User TEXT,
  Host TEXT,
  Port INTEGER,
  Local_Address TEXT,
  Content_Length INTEGER,
  Request_Length INTEGER,
  Response_Time INTEGER,
  Status_Code INTEGER,
  Error_Code INTEGER,
  Request_Method TEXT,
  Request_URI TEXT,
  User_Agent TEXT,
  Referer TEXT,
  Protocol TEXT,
  Server_Service TEXT
);
CREATE TABLE IF NOT EXISTS EventLog (
  Date_Time TIMESTAMP NOT NULL,
  Message BYTEA
);
CREATE TABLE IF NOT EXISTS ErrorLog (
  Date_Time TIMESTAMP NOT NULL,
  Exception BYTEA,
  Message BYTEA
);
