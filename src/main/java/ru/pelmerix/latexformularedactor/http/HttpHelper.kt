/*
 * Blocking HTTP helpers. request POSTs a JSON body and returns the reply, and requestHtml GETs a
 * page. Both read the reply line by line and join the lines with no separators, so newlines are
 * dropped.
 */
package ru.pelmerix.latexformularedactor.http

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object HttpHelper {

    fun request(urlString: String, data: String): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        // Connecting may wait up to 7 s and each read up to 10 s before the call throws.
        connection.connectTimeout = 7000
        connection.readTimeout = 10000
        connection.requestMethod = "POST"
        connection.useCaches = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")

        //Send request
        connection.connect()
        // The body is fully written and the stream is closed before inputStream is read, because
        // reading the response ends the request.
        val output = connection.outputStream
        val wr = BufferedWriter(OutputStreamWriter(output, "UTF-8"))
        wr.write(data)
        wr.close()
        output.close()

        //Get Response
        val input = connection.inputStream
        val rd = BufferedReader(InputStreamReader(input, "UTF-8"))
        var line: String?
        val response = StringBuilder()
        line = rd.readLine()
        while (line != null) {
            response.append(line)
            line = rd.readLine()
        }
        rd.close()
        return response.toString()
    }

    fun requestHtml(urlString: String): String {
        val url = URL(urlString)
        // openStream does a plain GET with no timeouts set, and the reader uses the platform
        // default charset.
        val buffreader = BufferedReader(InputStreamReader(url.openStream()))
        val html = StringBuilder()
        var line = buffreader.readLine()
        while (line != null) {
            html.append(line)
            line = buffreader.readLine()
        }
        buffreader.close()

        return html.toString()
    }
}
