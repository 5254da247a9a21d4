/*
 * Holds the column names that the JDBC stores use for the message, destination, durable
 * subscription, subscription message and transaction tables. Each table's columns share a prefix,
 * so a name shows which table it belongs to.
 */
package jeus.jms.server.store.jdbc;

/**
 * Column names of the JMS store tables.
 */
public interface DatabaseConstants {
	// message table
	String MG_ID = "MG_ID";
	String MG_DEST_ID = "MG_DEST_ID";
	String MG_TYPE = "MG_TYPE";
	String MG_STATUS = "MG_STATUS";
	String MG_SUB_STATUS = "MG_SUB_STATUS";
	String MG_HEADER_LENGTH = "MG_HEADER_LENGTH";
	String MG_HEADER = "MG_HEADER";
	String MG_LENGTH = "MG_LENGTH";
	String MG_CONTENT = "MG_CONTENT";
	String MG_CLOCK = "MG_CLOCK";

	// destination table
	String DEST_ID = "DEST_ID";
	String DEST_NAME = "DEST_NAME";
	String DEST_TYPE = "DEST_TYPE";
	String DEST_LEAST_VALID_ID = "DEST_LEAST_VALID_ID";
	String DEST_VALID = "DEST_VALID";
	String DEST_DYNAMIC = "DEST_DYNAMIC";
	String DEST_DATA = "DEST_DATA";

	// durable subscription table
	String DS_ID = "DS_ID";
	String DS_DEST_ID = "DS_DEST_ID";
	String DS_CLIENT_ID = "DS_CLIENT_ID";
	String DS_NAME = "DS_NAME";
	String DS_SELECTOR = "DS_SELECTOR";
	String DS_NO_LOCAL = "DS_NO_LOCAL";
	String DS_VALID = "DS_VALID";
	String DS_LEAST_VALID_ID = "DS_LEAST_VALID_ID";
	String DS_SORT = "DS_SORT";
	String DS_ASCENDING = "DS_ASCENDING";
	String DS_SORT_KEY = "DS_SORT_KEY";
	String DS_SORT_TYPE = "DS_SORT_TYPE";

	// durable subscription message table
	String SM_MG_ID = "SM_MG_ID";
	/**
	 * Together with SM_MG_ID, this names the message and the durable subscription a status row
	 * belongs to, matching commands that take both IDs.
	 */
	String SM_DS_ID = "SM_DS_ID";
	String SM_STATUS = "SM_STATUS";

	// transaction table
	String TX_ID = "TX_ID";
	String TX_DATA = "TX_DATA";
}
