-- Schema and seed rows for SQLite: sqlite3 qtinsite.db < src/main/resources/db/sqlite.sql
CREATE TABLE IF NOT EXISTS access_levels (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, flags TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, password TEXT NOT NULL,
	level TEXT NOT NULL, default_config TEXT NOT NULL DEFAULT '', default_sequence TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS tester_keys (id INTEGER PRIMARY KEY AUTOINCREMENT, ikey TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS default_banner (id INTEGER PRIMARY KEY AUTOINCREMENT, image BLOB);
CREATE TABLE IF NOT EXISTS configuration (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, settings TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS sequence (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, series TEXT NOT NULL,
	switch_model TEXT NOT NULL DEFAULT '', num_switches INTEGER NOT NULL DEFAULT 0, instrument_settings TEXT,
	dut_settings TEXT, report_options TEXT, banner_image BLOB);
CREATE TABLE IF NOT EXISTS steps (id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id INTEGER NOT NULL, owner_name TEXT NOT NULL,
	num INTEGER NOT NULL, class_id TEXT NOT NULL, settings TEXT NOT NULL, image BLOB);
CREATE TABLE IF NOT EXISTS model_to_sequence (id INTEGER PRIMARY KEY AUTOINCREMENT, model TEXT NOT NULL, sequence TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS results (id INTEGER PRIMARY KEY AUTOINCREMENT, run_time INTEGER NOT NULL, user_name TEXT NOT NULL,
	sequence_name TEXT NOT NULL, series TEXT NOT NULL, tester_model TEXT NOT NULL, tester_sn TEXT NOT NULL,
	dut_model TEXT NOT NULL, dut_sn TEXT NOT NULL, test_notes TEXT NOT NULL, status INTEGER NOT NULL,
	detail_level TEXT NOT NULL, instrument_settings TEXT NOT NULL);
CREATE INDEX IF NOT EXISTS results_run_time ON results (run_time);
CREATE TABLE IF NOT EXISTS result_steps (id INTEGER PRIMARY KEY AUTOINCREMENT, result_id INTEGER NOT NULL, num INTEGER NOT NULL,
	class_id TEXT NOT NULL, settings TEXT NOT NULL, status INTEGER NOT NULL, steprslt TEXT, final_metrics TEXT, charts TEXT);
CREATE INDEX IF NOT EXISTS result_steps_result_id ON result_steps (result_id);

INSERT OR IGNORE INTO access_levels (id, name, flags) VALUES
	(1, 'Administrator', '1,1,1,1,1,1,1,1,1,1,1,1'),
	(2, 'Engineer', '0,1,1,1,1,1,1,1,1,1,1,0'),
	(3, 'Operator', '0,0,0,0,0,0,1,1,0,0,1,0');
-- Row 1 holds the first-run trial marker, encrypted as Registration reads it.
INSERT OR IGNORE INTO tester_keys (id, ikey) VALUES (1, '1CBdR7yRhTA1DhHxVBnnqQ==');
INSERT OR IGNORE INTO default_banner (id, image) VALUES (1, NULL);
