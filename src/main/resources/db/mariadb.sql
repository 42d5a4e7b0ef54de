-- Schema and seed rows for MariaDB: mariadb -u root < src/main/resources/db/mariadb.sql
CREATE DATABASE IF NOT EXISTS vitrek;
CREATE USER IF NOT EXISTS 'ultra'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'ultra'@'%' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON vitrek.* TO 'ultra'@'localhost';
GRANT ALL PRIVILEGES ON vitrek.* TO 'ultra'@'%';
USE vitrek;

CREATE TABLE IF NOT EXISTS access_levels (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE, flags VARCHAR(64) NOT NULL);
CREATE TABLE IF NOT EXISTS users (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE, password VARCHAR(128) NOT NULL,
	level VARCHAR(64) NOT NULL, default_config VARCHAR(128) NOT NULL DEFAULT '', default_sequence VARCHAR(128) NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS tester_keys (id INT AUTO_INCREMENT PRIMARY KEY, ikey TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS default_banner (id INT AUTO_INCREMENT PRIMARY KEY, image LONGBLOB);
CREATE TABLE IF NOT EXISTS configuration (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(128) NOT NULL UNIQUE, settings LONGTEXT NOT NULL);
CREATE TABLE IF NOT EXISTS sequence (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(128) NOT NULL UNIQUE, series VARCHAR(16) NOT NULL,
	switch_model VARCHAR(32) NOT NULL DEFAULT '', num_switches INT NOT NULL DEFAULT 0, instrument_settings LONGTEXT,
	dut_settings LONGTEXT, report_options LONGTEXT, banner_image LONGBLOB);
CREATE TABLE IF NOT EXISTS steps (id INT AUTO_INCREMENT PRIMARY KEY, owner_id INT NOT NULL, owner_name VARCHAR(128) NOT NULL,
	num INT NOT NULL, class_id VARCHAR(32) NOT NULL, settings LONGTEXT NOT NULL, image LONGBLOB, INDEX (owner_name));
CREATE TABLE IF NOT EXISTS model_to_sequence (id INT AUTO_INCREMENT PRIMARY KEY, model VARCHAR(128) NOT NULL, sequence VARCHAR(128) NOT NULL);
CREATE TABLE IF NOT EXISTS results (id INT AUTO_INCREMENT PRIMARY KEY, run_time BIGINT NOT NULL, user_name VARCHAR(64) NOT NULL,
	sequence_name VARCHAR(128) NOT NULL, series VARCHAR(16) NOT NULL, tester_model VARCHAR(64) NOT NULL, tester_sn VARCHAR(64) NOT NULL,
	dut_model VARCHAR(128) NOT NULL, dut_sn VARCHAR(128) NOT NULL, test_notes TEXT NOT NULL, status INT NOT NULL,
	detail_level VARCHAR(32) NOT NULL, instrument_settings LONGTEXT NOT NULL, INDEX (run_time));
CREATE TABLE IF NOT EXISTS result_steps (id INT AUTO_INCREMENT PRIMARY KEY, result_id INT NOT NULL, num INT NOT NULL,
	class_id VARCHAR(32) NOT NULL, settings LONGTEXT NOT NULL, status INT NOT NULL, steprslt TEXT, final_metrics TEXT, charts LONGTEXT,
	INDEX (result_id));

INSERT IGNORE INTO access_levels (id, name, flags) VALUES
	(1, 'Administrator', '1,1,1,1,1,1,1,1,1,1,1,1'),
	(2, 'Engineer', '0,1,1,1,1,1,1,1,1,1,1,0'),
	(3, 'Operator', '0,0,0,0,0,0,1,1,0,0,1,0');
-- Row 1 holds the first-run trial marker, encrypted as Registration reads it.
INSERT IGNORE INTO tester_keys (id, ikey) VALUES (1, '1CBdR7yRhTA1DhHxVBnnqQ==');
INSERT IGNORE INTO default_banner (id, image) VALUES (1, NULL);
