-- Tables of the login module, as its mappers name them.
CREATE TABLE user_std (
    id VARCHAR(36) PRIMARY KEY,
    status VARCHAR(20) NOT NULL,
    username VARCHAR(250) NOT NULL,
    email VARCHAR(254) NOT NULL,
    language VARCHAR(20)
);

CREATE TABLE user_pwd (
    id VARCHAR(36) PRIMARY KEY REFERENCES user_std (id),
    password VARCHAR(255) NOT NULL,
    forceChangePassword BOOLEAN DEFAULT FALSE NOT NULL,
    failedAttempts INTEGER DEFAULT 0 NOT NULL,
    lockedSince TIMESTAMP,
    validationCode VARCHAR(100),
    codeGeneration TIMESTAMP,
    activationDate TIMESTAMP,
    termsAcceptanceDate TIMESTAMP
);

CREATE TABLE user_role (
    userId VARCHAR(36) NOT NULL REFERENCES user_std (id),
    role VARCHAR(50) NOT NULL
);
