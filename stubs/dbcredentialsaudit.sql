-- Stand-in for the host's credentials table, from which the tool reads the superuser password of
-- the peer. Load it into the peer's database with the password and the ECTag of persistence.conf:
-- psql -v password=... -v ectag=... -f stubs/dbcredentialsaudit.sql
CREATE EXTENSION IF NOT EXISTS pgcrypto;
CREATE TABLE DBCredentialsAudit (username varchar(100) PRIMARY KEY, password bytea);
INSERT INTO DBCredentialsAudit VALUES ('postgres', pgp_sym_encrypt(:'password', :'ectag', 'cipher-algo=aes256'));
