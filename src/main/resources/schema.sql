CREATE DATABASE IF NOT EXISTS marketplace;
USE marketplace;

CREATE TABLE IF NOT EXISTS t_item (
  item_id VARCHAR(64) NOT NULL PRIMARY KEY,
  item_title VARCHAR(255),
  selling_price DOUBLE NOT NULL,
  item_like_count INT NOT NULL,
  active VARCHAR(8)
);
