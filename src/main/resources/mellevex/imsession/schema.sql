-- The product database as the media module reads it. The settings STUDYTBL and OBJECTTBL
-- name these tables.

-- one row per study; OWNERDEVICE is the hub that owns the study (read on a db-only device)
CREATE TABLE IF NOT EXISTS STUDYTBL (
    STYIUID VARCHAR(64) PRIMARY KEY,
    PNAME VARCHAR(256),
    MODALITY VARCHAR(64),
    PID VARCHAR(64),
    STYDATE VARCHAR(8),
    STYTIME VARCHAR(16),
    ACCNO VARCHAR(16),
    NUMOFOBJ INT,
    OWNERDEVICE VARCHAR(64)
);

-- one row per object; FNAME is the file's name in the study's repository folder
CREATE TABLE IF NOT EXISTS OBJECTTBL (
    STYIUID VARCHAR(64) NOT NULL,
    SOPCLUID VARCHAR(64),
    FNAME VARCHAR(256)
);
