-- The phone's contacts database for the device stand-in: a few contacts, two deleted
-- afterwards with secure_delete off, so their text stays in the file's free space.
PRAGMA secure_delete = OFF;
CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT, deleted INTEGER DEFAULT 0);
CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT);
INSERT INTO raw_contacts (_id, display_name) VALUES
  (1, 'Alice Johnson'), (2, 'Bob Marley Smith'), (3, 'Carol Deleted-Contact'), (4, 'Dave Removed-Friend');
INSERT INTO data (raw_contact_id, mimetype, data1) VALUES
  (1, 'vnd.android.cursor.item/phone_v2', '+1-555-0101'),
  (2, 'vnd.android.cursor.item/phone_v2', '+1-555-0102'),
  (3, 'vnd.android.cursor.item/phone_v2', '+1-555-0103'),
  (4, 'vnd.android.cursor.item/phone_v2', '+1-555-0104');
DELETE FROM data WHERE raw_contact_id IN (3, 4);
DELETE FROM raw_contacts WHERE _id IN (3, 4);
