/*
 * Abstract content provider base that keeps one Boolean flag per thread in a ThreadLocal.
 */
package com.mivorio.dev603083.app834863;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
