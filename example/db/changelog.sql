--liquibase formatted sql

--changeset example:1
CREATE TABLE author (id SERIAL PRIMARY KEY, name VARCHAR(100) NOT NULL);

--changeset example:2
CREATE TABLE book (id SERIAL PRIMARY KEY, title VARCHAR(200) NOT NULL, author_id INT REFERENCES author (id));
