/*
 * Stateless helpers for file removal, string settings, connectivity, opening links and escaping.
 * save and load share one private preferences file, so load returns what save last stored under a
 * key.
 */
package com.valvolia.golf.stancerapp.common

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.valvolia.golf.stancerapp.lib.log
import java.io.File

object ComLib {

    //ディレクトリの削除
    fun delete(f: File) {
        if (!f.exists())
            return
        if (f.isFile)
            if (!f.delete())
                log.e("削除失敗")

        if (f.isDirectory) {
            // Children go first so the directory is empty when its own delete runs; failures are
            // only logged, never thrown.
            for (c in f.listFiles())
                delete(c)
            if (!f.delete())
                log.e("削除失敗")
        }
    }

    //設定の保存
    fun save(con: Context, key: String, value: String): Boolean {
        val sharedPref = con.getSharedPreferences(
                "USER_SETTING", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(key, value)
        return editor.commit()
    }

    //設定の読み込み
    fun load(con: Context, key: String): String {
        val sharedPref = con.getSharedPreferences(
                "USER_SETTING", Context.MODE_PRIVATE)
        // A missing key yields the empty default, so callers cannot tell an unset key from a saved
        // empty string.
        return sharedPref.getString(key, "") as String
    }

    //ネットワークに接続しているか確認
    fun isOnline(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    //urlを開く(暗黙)
    fun openUrl(con: Context, url: String?) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        con.startActivity(i)
    }

    //シングルクォートと改行のエスケープ
    fun esc(src: String): String {
        // Example: it's, a newline, then x becomes it\'s\nx with a literal backslash before the n.
        return src.replace("'", "\\'").replace("\n", "\\n")
    }


}
