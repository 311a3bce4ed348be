/*
 * Closes any number of streams, skipping nulls and carrying on past close errors.
 */
package net.torvonia.app.xstapp.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流的关闭
 */
public final class IoUtils {

    /**
     * 依次关闭，跳过 null；关闭出错时记录后继续关闭其余的
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                // The error is printed and the loop goes on, so one failed close does not leave
                // the rest open.
                e.printStackTrace();
            }
        }
    }
}
