package com.amazon.readynowcore.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.readynow.api.ReadyNowManager;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.content.SqlSelection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * To provide helper method to perform database operations
 *
 */
public class DatabaseHelper {
  /**
   * The resolver is captured once at construction, while the query methods fetch it again from
   * this context.
   */
  private Context mContext;
  private ContentResolver mContentResolver;

  /**
   * Constructor
   *
   * @param context context to be used for updating the state
   */
  public DatabaseHelper(Context context) {
    mContext = context;
    mContentResolver = context.getContentResolver();
  }

  /**
   * To update the state of the row with the given id
   *
   * @param id id of the row to be updated
   * @param state state value to be updated for the row
   * @return number of rows updated
   */
  public int updateState(long id, int state) {
    // Matches the row by _id and changes only the state column.
    return updateById(id, "state", state);
  }

  /**
   * To update the state & reason description of the row with the given id
   *
   * @param id id of the row to be updated
   * @param state state value to be updated for the row
   * @param reasonDescription description to be updated to the corresponding row
   * @return number of rows updated
   */
  public int updateState(long id, int state, String reasonDescription) {
    // Both columns go into one update call, so the state and its description change together.
    ContentValues contentValues = new ContentValues();
    contentValues.put("state", state);
    contentValues.put("reason_description", reasonDescription);
    return updateById(id, contentValues);
  }

  /**
   * To update the state of the row with the given key(asin + user id)
   *
   * @param asin asin of the row to be updated
   * @param userId userId of the row to be updated
   * @param state state value to be updated for the row
   * @return number of rows updated
   */
  public int updateState(String asin, int userId, int state) {
    return updateByAsin(asin, userId, "state", state);
  }

  /**
   * A helper method to update the column value of the corresponding id
   *
   * @param id id of the row to be updated
   * @param columnName column name of the value that should be updated
   * @param value value to be updated
   * @return number of rows updated
   */
  public int updateById(long id, String columnName, int value) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(columnName, value);
    return updateById(id, contentValues);
  }

  /**
   * A helper method to update the column value of the corresponding id
   *
   * @param id id of the row to be updated
   * @param columnName column name of the value that should be updated
   * @param value value to be updated
   * @return number of rows updated
   */
  public int updateById(long id, String columnName, String value) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(columnName, value);
    return updateById(id, contentValues);
  }

  /**
   * To update the row with the given id using the ContentValues representation of the status.
   *
   * @param id id of the row to be updated
   * @param status an instance of {@link Status} that is used to perform updation
   * @return number of rows updated
   */
  public int updateStatusById(long id, Status status) {
    // The columns written are whatever the status puts into its ContentValues.
    return updateById(id, status.toContentValues());
  }

  /**
   * A helper method to update the column values of the corresponding id
   *
   * @param id id of the row to be updated
   * @param contentValues content values that should be updated
   * @return number of rows updated
   */
  public int updateById(long id, ContentValues contentValues) {
    // The row is matched twice, by the id appended to the URI and by an "_id = ?" clause, so both
    // must name the same row.
    SqlSelection sqlSelection = getSqlSelection(id);
    return
        mContentResolver.update(getUriFromId(id), contentValues, sqlSelection.getSelection(),
            sqlSelection.getParameters());
  }

  /**
   * A helper method to update the column value of the corresponding key
   *
   * @param asin asin of the row to be updated
   * @param userID user id of the row to be updated
   * @param columnName column name of the value that should be updated
   * @param value value to be updated
   * @return number of rows updated
   */
  public int updateByAsin(String asin, int userID, String columnName, int value) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(columnName, value);
    return updateByAsin(asin, userID, contentValues);
  }

  /**
   * A helper method to update the column values of the corresponding key
   *
   * @param asin asin of the row to be updated
   * @param userID user id of the row to be updated
   * @param contentValues content values that should be updated
   * @return number of rows updated
   */
  public int updateByAsin(String asin, int userID, ContentValues contentValues) {
    // The update runs against the whole-table URI, so only the asin and user id clauses pick the
    // rows. It can touch more than one row if the pair is not unique.
    SqlSelection sqlSelection = getSqlSelection(asin, userID);
    return
        mContentResolver.update(ReadyNowContract.ALL_CONTENT_URI, contentValues,
            sqlSelection.getSelection(), sqlSelection.getParameters());
  }

  /**
   * A helper method to delete the rows based on given id
   *
   * @param id id of the row to be deleted
   * @return number of rows deleted
   */
  public int deleteById(long id) {
    // There is no selection here, so the row is picked only by the id appended to the URI.
    return mContentResolver.delete(getUriFromId(id), "", null);
  }

  /**
   * A helper method to delete the rows based on given key(asin, userid)
   *
   * @param asin asin of the row to be deleted
   * @param userID user id of the row to be deleted
   * @return number of rows deleted
   */
  public int deleteByAsin(String asin, int userID) {
    SqlSelection sqlSelection = getSqlSelection(asin, userID);
    return
        mContentResolver
            .delete(ReadyNowContract.ALL_CONTENT_URI, sqlSelection.getSelection(), sqlSelection
                .getParameters());
  }

  /**
   * To delete items based on user
   *
   * @param userId user whose items needs to be deleted
   * @return count of items that is/are deleted
   */
  public int deleteByUser(int userId) {
    SqlSelection sqlSelection = new SqlSelection();
    // Removes every row of this user, whatever the asin, state or storage root.
    sqlSelection.appendClause("user_id = ?", userId);

    return mContentResolver.delete(ReadyNowContract.ALL_CONTENT_URI, sqlSelection.getSelection(),
            sqlSelection.getParameters());
  }

  /**
   * A helper method to get the uri from id
   *
   * @param id id for which uri is needed
   * @return Uri Uri form the given id
   */
  private Uri getUriFromId(long id) {
    return ContentUris.withAppendedId(ReadyNowContract.ALL_CONTENT_URI, id);
  }

  /**
   * Return SqlSelection object that is needed to perform an update, delete, query operations using
   * key(asin,userId). This is a helper function to avoid code duplication where ever it is used
   *
   * @param asin asin for which selection is needed
   * @param userId user id for which selection is needed
   * @return SqlSelection object that consists of given asin and userId
   */
  public static SqlSelection getSqlSelection(String asin, int userId) {
    // The asin and user id together form the row key used by the by-asin update and delete
    // methods.
    SqlSelection sqlSelection = new SqlSelection();
    sqlSelection.appendClause("asin = ?", asin);
    sqlSelection.appendClause("user_id = ?", userId);

    return sqlSelection;
  }

  /**
   * Return SqlSelection object that is needed to perform an update, delete, query operations using
   * id. This is a helper function to avoid code duplication where ever it is used
   *
   * @param id id for which selection is needed
   * @return SqlSelection object that consists of given id
   */
  public static SqlSelection getSqlSelection(long id) {
    // The id becomes a bound parameter rather than being concatenated into the SQL text.
    SqlSelection sqlSelection = new SqlSelection();
    sqlSelection.appendClause("_id = ?", id);

    return sqlSelection;
  }

  /**
   * Function to create a sqlSelection object based on the given state(s). row count for which any
   * one of the states is present in the table will be returned if more than 1 states are passed
   * with OR condition
   *
   * @param states states that appears OR condition.
   * @return created SqlSelection object
   */
  public static SqlSelection getSqlSelection(Integer[] states) {
    SqlSelection sqlSelection = new SqlSelection();
    // Each state adds its own "state = ?" placeholder to one OR group. For example, {2, 5} matches
    // rows in state 2 or state 5.
    sqlSelection.appendOrGroupClause("state = ?", states);

    return sqlSelection;
  }


  /**
   * Function to create a sqlSelection object based on the given storage root. It creates a clause,
   * wheere any row matches given storage root is present in the table.
   *
   * @param storageRoot storage root used to create the sqlselection
   * @return created SqlSelection object
   */
  public static SqlSelection getSqlSelection(int storageRoot) {
    SqlSelection sqlSelection = new SqlSelection();
    getSqlSelection(storageRoot, sqlSelection);

    return sqlSelection;
  }

  /**
   * Function to update the storageroot clause with the given sqlselection object based on the given
   * storage root
   *
   * @param storageRoot storage root used to update the sqlselection
   * @param sqlSelection the instance of the selection where clause will be appended for storage
   *        root
   */
  public static void getSqlSelection(int storageRoot, SqlSelection sqlSelection) {
    // if internal is required, include clause for both internal storage types
    if ((storageRoot == 1)
        || (storageRoot == 2)) {

      ArrayList<Integer> internalStorageRoot = new ArrayList<Integer>();
      internalStorageRoot.add(1);
      internalStorageRoot.add(2);

      // The grouped clause gets one placeholder per entry, here two.
      sqlSelection.appendOrGroupClause("storage_root = ?",
          internalStorageRoot.toArray());
    } else {
      sqlSelection.appendClause("storage_root = ?", storageRoot);
    }
  }

  /**
   * To delete the rows from the database which has any one of the given states
   *
   * @param states states whose rows are going to be deleted
   * @return row count that has the given states
   */
  public int deleteByStates(Integer[] states) {
    // A row is deleted if its state equals any of the given states.
    SqlSelection selection = getSqlSelection(states);

    // Delete the content from DB
    int deletedCount =
        mContentResolver.delete(ReadyNowContract.ALL_CONTENT_URI, selection.getSelection(),
            selection.getParameters());

    return deletedCount;
  }

  /**
   * Function to get the cursor object based on the given id
   *
   * @param id the id of the row used for creating the sqlselection object
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and states
   */
  public Cursor queryById(long id, String[] projection) {
    // Selects by the "_id = ?" clause against the whole-table URI, unlike updateById, which also
    // appends the id to the URI.
    SqlSelection sqlSelection = getSqlSelection(id);

    // The caller owns the returned cursor and must close it. ContentResolver.query may also return
    // null.
    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), null);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given storage root
   *
   * @param storageRoot the storage root for which cursore will be created
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and states
   */
  public Cursor queryByStorageRoot(int storageRoot, String[] projection) {
    // Roots 1 and 2 both expand to the internal group, as in getSqlSelection(int, SqlSelection).
    SqlSelection sqlSelection = getSqlSelection(storageRoot);

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), null);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the RN Cache States. All the states apart from
   * ReadyNowManager.NON_READYNOW_CACHE_STATES are considered to be as a part of cache.
   *
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and RNCache States
   */
  public Cursor queryRNCacheItems(String[] projection) {
    SqlSelection sqlSelection = new SqlSelection();
    // Every excluded state gets its own "state != ?" in an AND group, so a row is returned only if
    // its state differs from all of them. For example, with two excluded states A and B, the
    // filter is state != A and state != B.
    sqlSelection.appendAndGroupClause("state != ?",
        ReadyNowManager.NON_READYNOW_CACHE_STATES.toArray());

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), null);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the RN Cache States and storage root. All the states
   * apart from ReadyNowManager.NON_READYNOW_CACHE_STATES are considered to be as a part of cache.
   *
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and RNCache States
   */
  public Cursor queryRNCacheItemsByStorageRoot(int storageRoot, String[] projection) {
    // The storage-root clause is added first and the cache-state exclusion second, so their
    // parameters follow in that order.
    SqlSelection sqlSelection = getSqlSelection(storageRoot);
    sqlSelection.appendAndGroupClause("state != ?",
        ReadyNowManager.NON_READYNOW_CACHE_STATES.toArray());

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), null);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given state
   *
   * @param state state based on which db result set will be created
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and states
   */
  public Cursor queryByState(int state, String[] projection) {
    // A null sort order leaves the row order to the provider.
    return queryByState(state, projection, null);
  }

  /**
   * Function to get the cursor object based on the given state
   *
   * @param state state based on which db result set will be created
   * @param projection table columns used for cursor object
   * @param sortOrder sort order of the returned cursor
   * @return cursor object with the given projection and states
   */
  public Cursor queryByState(int state, String[] projection, String sortOrder) {
    SqlSelection sqlSelection = new SqlSelection();
    sqlSelection.appendClause("state = ?", state);

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), sortOrder);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given states
   *
   * @param states state based on which db result set will be created
   * @param projection table columns used for cursor object
   * @return cursor object with the given projection and states
   */
  public Cursor queryByState(Integer[] states, String[] projection) {
    return queryByState(states, projection, null);
  }

  /**
   * Function to get the cursor object based on the given states and sortOrder
   *
   * @param states state based on which db result set will be created
   * @param projection table columns used for cursor object
   * @param sortOrder sort order of the returned cursor
   * @return cursor object with the given projection and states
   */
  public Cursor queryByState(Integer[] states, String[] projection, String sortOrder) {
    SqlSelection sqlSelection = getSqlSelection(states);
    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), sortOrder);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given state and storage root
   *
   * @param state state for which db result set will be created
   * @param storageRoot list of storage roots used to create the db result set
   * @param projection table columns used for cursor object
   * @param sortOrder sort order of the returned cursor
   * @return cursor object with the given projection and state and storage root list
   */
  public Cursor queryByStateAndStorageRoot(int state, int[] storageRoot, String[] projection,
      String sortOrder) {
    SqlSelection sqlSelection = new SqlSelection();

    // One OR group holds every given root, root 1 or 2 standing for both internal roots, so a
    // row on any of them matches.
    ArrayList<String> roots = new ArrayList<String>();
    for (int i = 0; i < storageRoot.length; i++) {
      roots.addAll(Arrays.asList(getSqlSelection(storageRoot[i]).getParameters()));
    }
    sqlSelection.appendOrGroupClause("storage_root = ?", roots.toArray());

    // The state clause is added after the storage-root clauses, so its parameter comes last.
    sqlSelection.appendClause("state = ?", state);

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), sortOrder);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given state and storage root
   *
   * @param states list of states for which db result set will be created
   * @param storageRoot list of storage roots used to create the db result set
   * @param projection table columns used for cursor object
   * @param sortOrder sort order of the returned cursor
   * @return cursor object with the given projection and state and storage root list
   */
  public Cursor queryByStateAndStorageRoot(Integer[] states, int[] storageRoot,
      String[] projection, String sortOrder) {
    SqlSelection sqlSelection = new SqlSelection();

    // update the storageroot selection in sqlselection object
    for (int i = 0; i < storageRoot.length; i++) {
      getSqlSelection(storageRoot[i], sqlSelection);
    }

    // With an empty storage-root array, this OR group of states is the whole filter.
    sqlSelection.appendOrGroupClause("state = ?", states);

    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            sqlSelection.getSelection(), sqlSelection.getParameters(), sortOrder);
    return cursor;
  }

  /**
   * Function to get the cursor object based on the given SqlSelection object
   *
   * @param selection selection that is used to create the cursor object
   * @param projection table columns used for cursor object
   * @return cursor object with the given selection
   */
  public Cursor query(SqlSelection selection, String[] projection) {
    // The selection is passed through unchanged. Its clauses and parameters must already agree in
    // count and order.
    Cursor cursor =
        mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
            selection.getSelection(), selection.getParameters(), null);
    return cursor;
  }
}
