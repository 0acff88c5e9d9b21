package test;

/**
 * CDCEngine loads the SQL Server connector and its offset store through this class's class loader.
 */
public class TestSqlServer {
}
