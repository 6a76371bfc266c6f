-- The example database of the SQL Server stand-in (see MSSQLStandInDriver).
CREATE SCHEMA IF NOT EXISTS dbo;
SET SCHEMA dbo;
CREATE TABLE region(id int PRIMARY KEY, name varchar(20));
CREATE TABLE customer(id int PRIMARY KEY, name varchar(40), region_id int,
  CONSTRAINT fk_customer_region FOREIGN KEY (region_id) REFERENCES region(id));
CREATE TABLE customer_note(id int PRIMARY KEY, customer_id int, note varchar(40),
  CONSTRAINT fk_note_customer FOREIGN KEY (customer_id) REFERENCES customer(id));
CREATE TABLE product(code varchar(10) PRIMARY KEY, name varchar(40));
CREATE TABLE orders(id int PRIMARY KEY, customer_id int, order_date date, parent_order_id int NULL,
  CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customer(id),
  CONSTRAINT fk_orders_parent FOREIGN KEY (parent_order_id) REFERENCES orders(id));
CREATE TABLE order_line(id int PRIMARY KEY, order_id int, product_code varchar(10), qty int,
  CONSTRAINT fk_line_order FOREIGN KEY (order_id) REFERENCES orders(id),
  CONSTRAINT fk_line_product FOREIGN KEY (product_code) REFERENCES product(code));
CREATE TABLE shipment(id int PRIMARY KEY, order_id int,
  CONSTRAINT fk_shipment_order FOREIGN KEY (order_id) REFERENCES orders(id));
CREATE TABLE audit_log(id int PRIMARY KEY, msg varchar(40));
INSERT INTO region VALUES (1, 'North'), (2, 'South');
INSERT INTO customer VALUES (1, 'Ann', 1), (2, 'Bob', 2), (3, 'Cid', 1);
INSERT INTO customer_note VALUES (1, 1, 'vip'), (2, 2, 'new');
INSERT INTO product VALUES ('P1', 'Pen'), ('P2', 'Ink'), ('P3', 'Pad');
INSERT INTO orders VALUES (1, 1, '2019-03-01', NULL), (2, 1, '2019-07-15', NULL), (3, 2, '2021-01-10', NULL),
  (4, 3, '2022-05-05', NULL), (5, 2, '2023-02-02', 2);
INSERT INTO order_line VALUES (1, 1, 'P1', 2), (2, 1, 'P2', 1), (3, 2, 'P1', 5), (4, 3, 'P3', 1), (5, 4, 'P2', 3), (6, 5, 'P3', 1);
INSERT INTO shipment VALUES (1, 1), (2, 3);
INSERT INTO audit_log VALUES (1, 'x');
-- what SQL Server has and H2 lacks: the catalog views of tables and columns
CREATE SCHEMA IF NOT EXISTS sys;
CREATE VIEW sys.objects AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS object_id, TABLE_NAME AS name
  FROM INFORMATION_SCHEMA.TABLES;
CREATE VIEW sys.columns AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS object_id, COLUMN_NAME AS name,
  CASE WHEN DATA_TYPE LIKE '%CHAR%' THEN 'SQL_Latin1_General_CP1_CI_AS' END AS collation_name
  FROM INFORMATION_SCHEMA.COLUMNS;
