/*
 * Native library "apps-common": the SQLite side of com.common.TAppDb (openDb, queryDb, closeDb).
 *
 * One database is open per process, shared by every TAppDb instance. Text goes through JNI and SQLite as UTF-16.
 * Parameters are bound, never spliced into the SQL. Each row comes back as a HashMap of column name to value:
 * INTEGER as Integer (as Double when it does not fit an int), REAL as Double, TEXT as String, BLOB as byte[],
 * NULL as null. A failure is thrown to the caller as android.database.sqlite.SQLiteException.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdlib.h>
#include <string.h>

static sqlite3 *db;
static pthread_mutex_t db_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_sqlite(JNIEnv *env, const char *message) {
  jclass cls = (*env)->FindClass(env, "android/database/sqlite/SQLiteException");
  if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* A zero-terminated UTF-16 copy of s (sqlite3_open16 needs the terminator); free() it. */
static jchar *utf16_copy(JNIEnv *env, jstring s) {
  jsize len = (*env)->GetStringLength(env, s);
  jchar *copy = malloc((len + 1) * sizeof(jchar));
  if (copy == NULL) return NULL;
  (*env)->GetStringRegion(env, s, 0, len, copy);
  copy[len] = 0;
  return copy;
}

/* Binds params[i] to parameter i + 1; returns 0, or -1 with a Java exception pending. */
static int bind_params(JNIEnv *env, sqlite3_stmt *stmt, jobjectArray params) {
  jclass string_cls = (*env)->FindClass(env, "java/lang/String");
  jclass double_cls = (*env)->FindClass(env, "java/lang/Double");
  jclass float_cls = (*env)->FindClass(env, "java/lang/Float");
  jclass number_cls = (*env)->FindClass(env, "java/lang/Number");
  jclass boolean_cls = (*env)->FindClass(env, "java/lang/Boolean");
  jmethodID double_value = (*env)->GetMethodID(env, number_cls, "doubleValue", "()D");
  jmethodID long_value = (*env)->GetMethodID(env, number_cls, "longValue", "()J");
  jmethodID boolean_value = (*env)->GetMethodID(env, boolean_cls, "booleanValue", "()Z");
  jsize count = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
  for (jsize i = 0; i < count; i++) {
    jobject value = (*env)->GetObjectArrayElement(env, params, i);
    int rc;
    if (value == NULL) {
      rc = sqlite3_bind_null(stmt, i + 1);
    } else if ((*env)->IsInstanceOf(env, value, string_cls)) {
      const jchar *chars = (*env)->GetStringChars(env, value, NULL);
      rc = sqlite3_bind_text16(stmt, i + 1, chars, (*env)->GetStringLength(env, value) * sizeof(jchar),
                               SQLITE_TRANSIENT);
      (*env)->ReleaseStringChars(env, value, chars);
    } else if ((*env)->IsInstanceOf(env, value, double_cls) || (*env)->IsInstanceOf(env, value, float_cls)) {
      rc = sqlite3_bind_double(stmt, i + 1, (*env)->CallDoubleMethod(env, value, double_value));
    } else if ((*env)->IsInstanceOf(env, value, number_cls)) {
      rc = sqlite3_bind_int64(stmt, i + 1, (*env)->CallLongMethod(env, value, long_value));
    } else if ((*env)->IsInstanceOf(env, value, boolean_cls)) {
      rc = sqlite3_bind_int(stmt, i + 1, (*env)->CallBooleanMethod(env, value, boolean_value) ? 1 : 0);
    } else {
      throw_sqlite(env, "unsupported parameter type");
      return -1;
    }
    (*env)->DeleteLocalRef(env, value);
    if (rc != SQLITE_OK) {
      throw_sqlite(env, sqlite3_errmsg(db));
      return -1;
    }
  }
  return 0;
}

/* The boxing classes and methods, looked up once per query. */
struct boxes {
  jclass integer_cls, double_cls;
  jmethodID integer_of, double_of;
};

static jobject column_value(JNIEnv *env, const struct boxes *b, sqlite3_stmt *stmt, int col) {
  switch (sqlite3_column_type(stmt, col)) {
    case SQLITE_INTEGER: {
      sqlite3_int64 v = sqlite3_column_int64(stmt, col);
      if (v >= INT_MIN && v <= INT_MAX) return (*env)->CallStaticObjectMethod(env, b->integer_cls, b->integer_of, (jint) v);
      return (*env)->CallStaticObjectMethod(env, b->double_cls, b->double_of, (jdouble) v);
    }
    case SQLITE_FLOAT:
      return (*env)->CallStaticObjectMethod(env, b->double_cls, b->double_of, sqlite3_column_double(stmt, col));
    case SQLITE_TEXT: {
      const jchar *text = sqlite3_column_text16(stmt, col);
      return (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, col) / sizeof(jchar));
    }
    case SQLITE_BLOB: {
      const void *blob = sqlite3_column_blob(stmt, col);
      int size = sqlite3_column_bytes(stmt, col);
      jbyteArray bytes = (*env)->NewByteArray(env, size);
      if (bytes != NULL) (*env)->SetByteArrayRegion(env, bytes, 0, size, blob);
      return bytes;
    }
    default:
      return NULL;
  }
}

/* Runs one statement; returns an ArrayList of HashMap rows, or NULL with a Java exception pending. */
static jobject run(JNIEnv *env, jstring sql, jobjectArray params) {
  if (db == NULL) {
    throw_sqlite(env, "database is not open");
    return NULL;
  }
  jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
  jclass map_cls = (*env)->FindClass(env, "java/util/HashMap");
  jmethodID list_new = (*env)->GetMethodID(env, list_cls, "<init>", "()V");
  jmethodID list_add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
  jmethodID map_new = (*env)->GetMethodID(env, map_cls, "<init>", "()V");
  jmethodID map_put = (*env)->GetMethodID(env, map_cls, "put",
                                          "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  struct boxes b;
  b.integer_cls = (*env)->FindClass(env, "java/lang/Integer");
  b.double_cls = (*env)->FindClass(env, "java/lang/Double");
  b.integer_of = (*env)->GetStaticMethodID(env, b.integer_cls, "valueOf", "(I)Ljava/lang/Integer;");
  b.double_of = (*env)->GetStaticMethodID(env, b.double_cls, "valueOf", "(D)Ljava/lang/Double;");

  sqlite3_stmt *stmt = NULL;
  const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
  int rc = sqlite3_prepare16_v2(db, chars, (*env)->GetStringLength(env, sql) * sizeof(jchar), &stmt, NULL);
  (*env)->ReleaseStringChars(env, sql, chars);
  if (rc != SQLITE_OK) {
    throw_sqlite(env, sqlite3_errmsg(db));
    return NULL;
  }
  jobject rows = (*env)->NewObject(env, list_cls, list_new);
  if (stmt == NULL) return rows; /* no statement in the text, e.g. only a comment */
  if (bind_params(env, stmt, params) != 0) {
    sqlite3_finalize(stmt);
    return NULL;
  }
  while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
    jobject row = (*env)->NewObject(env, map_cls, map_new);
    int columns = sqlite3_column_count(stmt);
    for (int col = 0; col < columns; col++) {
      const jchar *name = sqlite3_column_name16(stmt, col);
      jsize name_len = 0;
      while (name[name_len] != 0) name_len++;
      jstring key = (*env)->NewString(env, name, name_len);
      jobject value = column_value(env, &b, stmt, col);
      (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, row, map_put, key, value));
      (*env)->DeleteLocalRef(env, key);
      (*env)->DeleteLocalRef(env, value);
    }
    (*env)->CallBooleanMethod(env, rows, list_add, row);
    (*env)->DeleteLocalRef(env, row);
    if ((*env)->ExceptionCheck(env)) break;
  }
  if (rc != SQLITE_DONE && !(*env)->ExceptionCheck(env)) throw_sqlite(env, sqlite3_errmsg(db));
  sqlite3_finalize(stmt);
  return (*env)->ExceptionCheck(env) ? NULL : rows;
}

static void close_db(void) {
  if (db != NULL) {
    sqlite3_close_v2(db);
    db = NULL;
  }
}

JNIEXPORT void JNICALL Java_com_common_TAppDb_openDb(JNIEnv *env, jobject self, jstring path, jstring startup_sql) {
  pthread_mutex_lock(&db_lock);
  close_db();
  jchar *path16 = utf16_copy(env, path);
  if (path16 == NULL) {
    throw_sqlite(env, "out of memory");
  } else if (sqlite3_open16(path16, &db) != SQLITE_OK) {
    throw_sqlite(env, sqlite3_errmsg(db));
    close_db();
  } else {
    jobject rows = run(env, startup_sql, NULL);
    if (rows == NULL) close_db();
  }
  free(path16);
  pthread_mutex_unlock(&db_lock);
}

JNIEXPORT jobject JNICALL Java_com_common_TAppDb_queryDb(JNIEnv *env, jobject self, jstring sql, jobjectArray params) {
  pthread_mutex_lock(&db_lock);
  jobject rows = run(env, sql, params);
  pthread_mutex_unlock(&db_lock);
  return rows;
}

JNIEXPORT void JNICALL Java_com_common_TAppDb_closeDb(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&db_lock);
  close_db();
  pthread_mutex_unlock(&db_lock);
}
