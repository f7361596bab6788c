-- Datenbank des elsaria Controllers; als root der Datenbank ausführen, darf wiederholt laufen.
CREATE DATABASE IF NOT EXISTS dpcontroller;
CREATE USER IF NOT EXISTS 'dpcontroller'@'localhost' IDENTIFIED BY 'dpcontroller';
GRANT ALL PRIVILEGES ON dpcontroller.* TO 'dpcontroller'@'localhost';
USE dpcontroller;

-- key/value settings, e.g. kw2.pressed, idx.antenna, ant20m
CREATE TABLE IF NOT EXISTS settings (
  `key` VARCHAR(64) NOT NULL PRIMARY KEY,
  value VARCHAR(255)
);

-- antenna_id 0..2 equals the index in comboBox_antenna
CREATE TABLE IF NOT EXISTS antenna (
  antenna_id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255)
);
INSERT IGNORE INTO antenna (antenna_id, name) VALUES (0, 'Antenne 1'), (1, 'Antenne 2'), (2, 'Antenne 3');

-- tuner values per antenna and 5 kHz raster frequency
CREATE TABLE IF NOT EXISTS atu (
  antenna_id INT NOT NULL,
  frequency INT NOT NULL,
  l INT,
  c INT,
  k INT,
  PRIMARY KEY (antenna_id, frequency)
);
