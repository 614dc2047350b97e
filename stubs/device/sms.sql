-- The phone's SMS database for the device stand-in: a few messages, two deleted afterwards
-- with secure_delete off, so their text stays in the file's free space.
PRAGMA secure_delete = OFF;
CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, type INTEGER, body TEXT);
INSERT INTO sms (address, date, type, body) VALUES
  ('+15550101', 1356000000000, 1, 'See you at the station at noon'),
  ('+15550102', 1356000100000, 2, 'Happy birthday, have a great day'),
  ('+15550103', 1356000200000, 1, 'Deleted message: the safe code is 4711'),
  ('+15550104', 1356000300000, 2, 'Erased text about the secret meeting');
DELETE FROM sms WHERE _id IN (3, 4);
