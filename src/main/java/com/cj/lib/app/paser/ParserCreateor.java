package com.cj.lib.app.paser;

import android.content.Context;

/**
 * 解析工厂类, 持有解析所需的 Application Context.
 */
public class ParserCreateor {

    private static final ParserCreateor INSTANCE = new ParserCreateor();

    private Context context;

    private ParserCreateor() {
    }

    public static ParserCreateor getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, never an activity, so it may live as long as the process.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
