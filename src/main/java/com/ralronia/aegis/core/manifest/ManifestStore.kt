/*
 * Builds a local DASH manifest for one media id. The dash string decoded by MetaParser is written
 * to the app's files directory as mediaId.mpd. It is then read back and parsed into a DOM, which
 * gets a DVB profile, extra BaseURL hosts and optionally a token on each representation's BaseURL,
 * and the result is written over the same file. The static entry points delegate to one shared
 * ManifestEditor, and the file on disk is the only thing passed between steps, so the first write
 * must precede the rewrite.
 */
package com.ralronia.aegis.core.manifest

import android.content.Context
import android.net.Uri
import com.ralronia.aegis.core.meta.MetaParser
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.io.use
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Creates local DASH manifest files from media metadata and deletes them again.
 */
object ManifestStore {

    /** Writes DASH manifests to the app's files directory and rewrites their base URLs. */
    class ManifestEditor {
        fun writeFile(context: Context, fileName: String, content: String?) {
            // FileOutputStream truncates any existing file of that name, so each call replaces the
            // whole content.
            val streamWriter = File(context.filesDir, fileName).let(::FileOutputStream)
            streamWriter.write(content?.toByteArray())
            streamWriter.close()
        }

        fun openFileReader(fileName: String, context: Context): InputStreamReader =
            File(context.filesDir, fileName).inputStream().let(::InputStreamReader)

        fun documentToString(document: Document): String =
            StringWriter().use { writer ->
                TransformerFactory
                    .newInstance()
                    .newTransformer()
                    .transform(DOMSource(document), StreamResult(writer))
                writer.toString()
            }

        fun writeMpdWithAltHosts(
            context: Context,
            fileName: String,
            altHosts: ArrayList<String>,
            token: String?,
            tokenInUrl: Boolean
        ) {
            val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val document = builder.parse(InputSource(openFileReader(fileName, context)))

            // Update MPD profiles to include DVB-DASH profile
            val mpdNodes = document.getElementsByTagName("MPD")
            if (mpdNodes.length > 0) {
                val mpdElement = mpdNodes.item(0) as Element
                var profiles = mpdElement.getAttribute("profiles")
                // The profile is appended to whatever the attribute already holds, separated by a
                // comma.
                profiles += ",urn:dvb:dash:profile:dvb-dash:2014"
                mpdElement.setAttribute("profiles", profiles)
            }

            // Hosts are walked from last to first and each is inserted before the root's first
            // child, so they end up in list order. The index is decremented before the priority is
            // set, so altHosts[i] gets priority i+1: with [a, b], b gets 2, then a gets 1 and
            // lands before b.
            var index = altHosts.size -1
            while (index >= 0) {
                val hostElement = document.createElement("BaseURL").apply {
                    textContent = "https://${altHosts[index--]}"
                    setAttribute("dvb:priority", "${index + 2}")
                }
                val root = document.documentElement
                root.insertBefore(hostElement, root.childNodes.item(0))
            }

            val representations = document.getElementsByTagName("Representation")
            for (i in 0 until representations.length) {
                val representation = representations.item(i) as Element
                // Each Representation is expected to hold a BaseURL, and only its first one is
                // rewritten.
                val baseUrlNode = representation.getElementsByTagName("BaseURL").item(0) as Element
                val baseUrl: String? = baseUrlNode.textContent
                if (tokenInUrl && token != null) {
                    // Only the representation's first BaseURL gets the query; the hosts added
                    // above at the root are left untouched.
                    baseUrlNode.textContent= "$baseUrl?token=$token"
                } else {
                    baseUrlNode.textContent=baseUrl
                }
            }

            writeFile(context, fileName, documentToString(document))
        }

        fun createMpdUri(
            context: Context,
            mediaId:String,
            publicDataString:String,
            token:String?
        ):Uri?{
            val mpdFileName="$mediaId.mpd"
            val data= MetaParser(publicDataString)
            // Returns null before any file is written when the decoded dash string is missing or
            // empty.
            val content=data.decodeMediaString("dash")?.takeIf { it.isNotEmpty() }?:return null
            val tokenInUrl = Logger.isJwt(token) && data.isTokenInUrl("dash")
            // This plain write must happen first, because writeMpdWithAltHosts reads the manifest
            // back from this file.
            writeFile(context, mpdFileName, content)
            val altHosts=data.getAltHosts()
            writeMpdWithAltHosts(context, mpdFileName, altHosts, token, tokenInUrl)
            return Uri.fromFile(File(context.filesDir, mpdFileName))
        }

        fun deleteMpdFiles(context: Context?) {
            // A null context does nothing; otherwise any file in filesDir ending in .mpd is
            // deleted, whoever wrote it.
            context?.filesDir?.listFiles()?.forEach { file ->
                if (file.name.endsWith(".mpd")) {
                    file.delete()
                }
            }
        }
    }

    val editor = ManifestEditor()

    @JvmStatic
    fun buildMpdUri(context: Context, mediaId: String, meta: String, token: String?): Uri? =
        editor.createMpdUri(context, mediaId, meta, token)

    @JvmStatic
    fun deleteMpd(context: Context?) =
        editor.deleteMpdFiles(context)
}
