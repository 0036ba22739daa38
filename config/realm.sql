-- DatabaseRealm (stec.iws.DatabaseRealm): users and passwords, groups and
-- their members, and the ACLs with one row per access right (a method or *).
-- An ACL is "user.NAME", "group.NAME", "hostname.NAME", "ip_address.ADDRESS"
-- or "ip_range.FIRST-LAST". Loading this file again empties the tables.
SET client_min_messages = warning;
DROP TABLE IF EXISTS Select_ACLRights;
DROP TABLE IF EXISTS Select_ACL;
DROP TABLE IF EXISTS GroupMembers;
DROP TABLE IF EXISTS Groups;
DROP TABLE IF EXISTS Users;
CREATE TABLE Users (
  ID SERIAL PRIMARY KEY,
  Username TEXT NOT NULL UNIQUE,
  Password TEXT NOT NULL
);
CREATE TABLE Groups (
  ID SERIAL PRIMARY KEY,
  Groupname TEXT NOT NULL UNIQUE
);
CREATE TABLE GroupMembers (
  Group_ID INTEGER NOT NULL REFERENCES Groups (ID) ON DELETE CASCADE,
  User_ID INTEGER NOT NULL REFERENCES Users (ID) ON DELETE CASCADE,
  PRIMARY KEY (Group_ID, User_ID)
);
CREATE TABLE Select_ACL (
  ID SERIAL PRIMARY KEY,
  ACL TEXT NOT NULL UNIQUE
);
CREATE TABLE Select_ACLRights (
  ID INTEGER NOT NULL REFERENCES Select_ACL (ID) ON DELETE CASCADE,
  Access_Right TEXT NOT NULL,
  PRIMARY KEY (ID, Access_Right)
);
