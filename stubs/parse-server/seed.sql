-- Reference rows with the objectIds the app's code names (ParseUtils.DataType, ParseUtils.BeaconType).
INSERT INTO "DataType" ("objectId", "createdAt", "updatedAt", "_rperm", "_wperm", "type") VALUES
  ('YBkwYsOM7z', now(), now(), '{*}', '{}', 'TEMPERATURE'),
  ('T0Gh3AO1xT', now(), now(), '{*}', '{}', 'HUMIDITY'),
  ('3llSQphzRV', now(), now(), '{*}', '{}', 'X_ACCEL'),
  ('dK78mPGLjp', now(), now(), '{*}', '{}', 'Y_ACCEL'),
  ('roxlqeGnYA', now(), now(), '{*}', '{}', 'Z_ACCEL'),
  ('sweHawQc13', now(), now(), '{*}', '{}', 'BATT'),
  ('38HoBnWTi4', now(), now(), '{*}', '{}', 'PRESSURE'),
  ('8L0MIOGXrE', now(), now(), '{*}', '{}', 'RSSI_TABLE'),
  ('wA74AbEedk', now(), now(), '{*}', '{}', 'HUMI_THRES'),
  ('Xq2ZNhTo02', now(), now(), '{*}', '{}', 'TEMP_THRES'),
  ('E6BQgWjTKA', now(), now(), '{*}', '{}', 'ACCEL_THRES'),
  ('I5Aj1rpuDu', now(), now(), '{*}', '{}', 'ACCEL_XYZ'),
  ('TuepoxTiiN', now(), now(), '{*}', '{}', 'TEMP_HUMI'),
  ('CviCzwt8oa', now(), now(), '{*}', '{}', 'BUTTON_DATA'),
  ('EIUx9r2jdm', now(), now(), '{*}', '{}', 'MSG_DATA')
ON CONFLICT ("objectId") DO NOTHING;
INSERT INTO "BeaconUUID" ("objectId", "createdAt", "updatedAt", "_rperm", "_wperm", "type") VALUES
  ('TJHJ70JL5H', now(), now(), '{*}', '{}', 'Temp Probe'),
  ('6t4esio1i4', now(), now(), '{*}', '{}', 'Tracker'),
  ('GzfOw37SPp', now(), now(), '{*}', '{}', 'Pressure Sensor')
ON CONFLICT ("objectId") DO NOTHING;
