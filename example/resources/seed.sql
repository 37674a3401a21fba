-- The example's one user: admin, password admin-secret (hash printed by CreateHashedPassword).
INSERT INTO user_std (id, status, username, email, language)
    VALUES ('ea4874dd-1e81-48b9-b9c4-87f2e8683656', 'VALID', 'admin', 'admin@example.com', 'en_US');
INSERT INTO user_pwd (id, password, forceChangePassword, failedAttempts)
    VALUES ('ea4874dd-1e81-48b9-b9c4-87f2e8683656', '10000:Lzz9U267bi+ejFHlBr+OZT6VzbOLzbrIuOOqgMa6ips=:MTted7F1z/NUEHRZr4Ay2rdOdrW6RiYPm8HAn3ibyGg=', FALSE, 0);
INSERT INTO user_role (userId, role)
    VALUES ('ea4874dd-1e81-48b9-b9c4-87f2e8683656', 'ADMIN');
