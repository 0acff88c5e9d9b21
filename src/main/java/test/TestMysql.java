package test;

/**
 * CDCEngine loads the MySQL connector and its offset store through this class's class loader.
 */
public class TestMysql {
}
