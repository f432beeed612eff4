/*
 * Has an office suite lay out a Word or Excel document and export it to PDF, by way of a StarBasic
 * macro. install puts the macro module and its library index files into a profile's user/basic
 * folder. jobText builds the key=value orders that the macro reads from mtc/job.txt under the same
 * user folder, and MACRO_URL names the sub to start. The macro loads the document hidden, applies
 * the options, counts pages, stores the PDF and writes an answer file. parseResult then reads that
 * file and matches it to the job by its id, so both sides must agree on key names, the sheet line
 * layout and the id, ok and error lines.
 */
package com.calvetor.np2900w.core

import java.io.File
import java.io.IOException

/**
 * "Print a file" for Word and Excel documents: a StarBasic macro installed into an office profile lays the
 * document out with the chosen options, exports it to PDF and writes back an answer that [parseResult] reads.
 */
object OfficeLayout {
    /**
     * The orders for the macro: one `key=value` line each. The paths are given as urls ([url]).
     *
     * The keys: `id` the job, `in` the document, `out` the pdf to write, `result` the file answered into,
     * `turn` portrait|landscape|auto, `sheets` a comma-separated list or "all", `fit`, `grid` file|on|off.
     */
    fun jobText(
        id: String, input: File, pdf: File, result: File, o: OfficeOptions,
    ): String = buildString {
        // Each key is on its own line, and the macro's JobValue takes the first line that starts
        // with the key and "=". The order here therefore does not matter, but a value must never
        // contain a line break. The id comes back as the answer's first line, so parseResult can
        // tell this job's answer from a stale one.
        append("id=").append(id).append('\n')
        // Paths go through url so the macro can pass them straight to its load, store and
        // file-access calls.
        append("in=").append(url(input)).append('\n')
        append("out=").append(url(pdf)).append('\n')
        append("result=").append(url(result)).append('\n')
        append("turn=").append(
            when (o.turn) {
                PageTurn.Portrait -> "portrait"
                PageTurn.Landscape -> "landscape"
                PageTurn.Auto -> "auto"
            }
        ).append('\n')
        // Null sheets means every sheet. The macro wraps this value in commas, so "0,2" becomes
        // ",0,2," and a search for ",1," matches whole indexes only, never the 1 inside 12. Only
        // spreadsheets use sheets, fit and grid; only text documents use turn.
        append("sheets=").append(o.sheets?.joinToString(",") ?: "all").append('\n')
        append("fit=").append(o.fit.key).append('\n')
        append("grid=").append(
            when (o.grid) {
                // A null grid leaves each page style's own grid setting untouched, since the macro
                // changes it only for "on" or "off".
                null -> "file"
                true -> "on"
                false -> "off"
            }
        ).append('\n')
    }

    /**
     * What the macro handed back: either the layout it found or its error. Both null means there is no complete
     * answer for this job.
     */
    data class Answer(val info: OfficeLayoutInfo?, val error: String?)

    /**
     * Upper-case digits for the percent escapes; url indexes it with the high and low half of a
     * byte.
     */
    private const val HEX = "0123456789ABCDEF"

    /** A file location as a `file://` url; the bytes outside the unreserved characters are percent-escaped. */
    fun url(file: File): String {
        // Backslashes become slashes first, so Windows-style separators come out as url slashes.
        val s = file.path.replace('\\', '/')
        // A path that now starts with a slash is taken as it stands. Any other path is resolved
        // against the working directory, and normalize then removes "." and ".." names.
        val absolute = if (s.startsWith("/")) File(s) else file.absoluteFile
        val path = absolute.normalize().path.replace('\\', '/')
        val urlsafe = buildString {
            append("file://")
            // A path that does not begin with a slash, such as a drive path, still gets one, so
            // the url always starts with three slashes.
            if (!path.startsWith("/")) append('/')
            // Per segment: "/" itself is not to be escaped (it is where the names divide), bytes are named one by one.
            for ((i, segment) in path.split('/').withIndex()) {
                if (i > 0) append('/')
                for (b in segment.toByteArray(Charsets.UTF_8)) {
                    // Masking with 0xFF turns the signed byte into 0..255, so bytes above 127
                    // index HEX instead of going negative.
                    val c = b.toInt() and 0xFF
                    if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code ||
                        c in '0'.code..'9'.code || c == '-'.code || c == '.'.code ||
                        c == '_'.code || c == '~'.code
                    ) {
                        append(c.toChar())
                    } else {
                        // c ushr 4 picks the high digit and c and 0xF the low one: 0xC3 gives 12
                        // then 3, so "%C3".
                        append('%').append(HEX[c ushr 4]).append(HEX[c and 0xF])
                    }
                }
            }
        }
        return urlsafe
    }

    /**
     * Reads the macro's answer file after removing carriage returns, so either line ending parses
     * alike. The checks run in order, and an error line wins over everything but a missing id. The
     * macro's WriteText deletes the old file and writes the id line before ok, so a file read
     * early may hold the id without ok yet.
     */
    fun parseResult(text: String, id: String): Answer {
        val lines = text.replace("\r", "").split("\n")
        if ("id=$id" !in lines) return Answer(null, null) // not this job's answer
        // The error text is everything after "error=", which the macro fills with its error
        // number, message and line.
        lines.firstOrNull { it.startsWith("error=") }?.let { return Answer(null, it.substring(6)) }
        if ("ok" !in lines) return Answer(null, null) // the writing is still under way
        // A missing kind line fails the test below as well and is reported as an error; the macro
        // writes "other" for any document that is neither text nor spreadsheet.
        val kind = lines.firstOrNull { it.startsWith("kind=") }?.substring(5) ?: ""
        if (kind != "writer" && kind != "calc") {
            return Answer(null, "not a text document or a spreadsheet: $kind")
        }
        // A missing, unparsable or negative page count makes the whole answer count as incomplete
        // rather than as an error. Zero is accepted: the macro reports 0 when no chosen sheet has
        // content and then stores no PDF.
        val pages = lines.firstOrNull { it.startsWith("pages=") }?.substring(6)?.toIntOrNull()
            ?.takeIf { it >= 0 } ?: return Answer(null, null)
        val s = mutableListOf<OfficeSheet>()
        for (line in lines) {
            if (!line.startsWith("sheet=")) continue
            // sheet=index|visible|pages|grid|name; only the visible sheets are kept
            val p = line.substring(6).split("|", limit = 5)
            val idx = p.getOrNull(0)?.toIntOrNull()
            val n = p.getOrNull(2)?.toIntOrNull()
            // One malformed sheet line, hidden or not, rejects the whole answer as incomplete.
            if (p.size != 5 || idx == null || idx < 0 || n == null || n < 0) return Answer(null, null)
            // The kept sheets are every visible sheet the macro reported, not only the chosen
            // ones, in the macro's order. The count here is that sheet's own pages, which is 0 for
            // a sheet with no content.
            if (p[1] == "1") s.add(OfficeSheet(idx, p[4], n, p[3] == "1"))
        }
        // Any kind other than calc is writer here, since every other kind was turned away above.
        return Answer(OfficeLayoutInfo(if (kind == "calc") OfficeKind.Calc else OfficeKind.Writer, pages, s), null)
    }

    /** [MACRO] wrapped, XML-escaped, as the `.xba` module file of the Standard library. */
    fun moduleXba(): String {
        // & is replaced first so the ampersands of the entities added after it are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;".
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<!DOCTYPE script:module PUBLIC \"-//OpenOffice.org//DTD OfficeDocument 1.0//EN\" \"module.dtd\">\n")
            // The module name Module1 must match both the library element that install writes into
            // script.xlb and MACRO_URL, or the macro is not found.
            append("<script:module xmlns:script=\"http://openoffice.org/2000/script\" ")
            append("script:name=\"Module1\" script:language=\"StarBasic\">")
            append(esc(MACRO))
            append("</script:module>")
        }
    }

    /**
     * Starts the MtcRun sub of Module1 in the Standard library, the names that moduleXba and
     * install write.
     */
    const val MACRO_URL = "macro:///Standard.Module1.MtcRun()"

    /**
     * MtcRun reads the job file, loads the input hidden and branches on the document kind. For
     * spreadsheets it first sets fit and grid on every sheet's page style. It then counts pages
     * per visible sheet, counting 0 for a sheet without content or drawings, and writes a sheet
     * line for every sheet. If the chosen sheets have pages, it makes the first chosen sheet
     * active, hides the unchosen ones and counts the whole document. For text documents it swaps
     * width and height of in-use page styles facing the wrong way. The PDF is stored only for a
     * total above 0, and any error jumps to Fail, which writes an error answer.
     */
    val MACRO = listOf(
        "REM MTC NP2900W driver - \"Print a file\": lay a Word or Excel document out with the options the",
        "REM person chose and make the PDF. Written here by the driver (OfficeLayout.cs), run hidden.",
        "REM The orders are in user/mtc/job.txt next to this settings folder's basic folder.",
        "Option Explicit",
        "",
        "Sub MtcRun()",
        "  Dim sJob As String, sId As String, sRes As String, sOut As String, sKind As String",
        "  Dim oDoc As Object, oSheets As Object, oSh As Object, oSt As Object, oStyles As Object",
        "  Dim i As Long, n As Long, nTotal As Long, nChosen As Long, w As Long, h As Long, iFirst As Long",
        "  Dim sFit As String, sGrid As String, sSheets As String, sTurn As String, sFilter As String",
        "  Dim bShown As Boolean, bChosen As Boolean",
        "  On Error GoTo Fail",
        "  sJob = ReadText(CreateUnoService(" + "\"com.sun.star.util.PathSubstitution" + "\")" +
                ".substituteVariables(" + "\"\$(user)/mtc/job.txt" + "\"" + ", True))",
        "  sId = JobValue(sJob, " + "\"id" + "\")",
        "  sRes = JobValue(sJob, " + "\"result" + "\")",
        "  Dim a(2) As New com.sun.star.beans.PropertyValue",
        "  a(0).Name = \"Hidden\"",
        "  a(0).Value = True",
        "  a(1).Name = \"MacroExecutionMode\"",
        "  a(1).Value = 0",
        "  a(2).Name = \"UpdateDocMode\"",
        "  a(2).Value = 0",
        "  oDoc = StarDesktop.loadComponentFromURL(JobValue(sJob, " + "\"in\"" + "), " +
                "\"_blank" + "\"" + ", 0, a())",
        "  Dim o(0) As New com.sun.star.beans.PropertyValue",
        "  If oDoc.supportsService(" + "\"com.sun.star.sheet.SpreadsheetDocument" + "\"" + ") Then",
        "    sKind = \"calc\"",
        "    sFilter = \"calc_pdf_Export\"",
        "    sFit = JobValue(sJob, " + "\"fit" + "\")",
        "    sGrid = JobValue(sJob, " + "\"grid" + "\")",
        "    sSheets = " + "\",\"" + " & JobValue(sJob, " + "\"sheets" + "\"" + ") & " + "\",\"",
        "    oSheets = oDoc.Sheets",
        "    oStyles = oDoc.StyleFamilies.getByName(" + "\"PageStyles" + "\"" + ")",
        "    For i = 0 To oSheets.Count - 1",
        "      oSh = oSheets.getByIndex(i)",
        "      oSt = oStyles.getByName(oSh.PageStyle)",
        "      If sFit = " + "\"width" + "\"" + " Then",
        "        oSt.ScaleToPagesX = 1",
        "        oSt.ScaleToPagesY = 0",
        "      ElseIf sFit = " + "\"page" + "\"" + " Then",
        "        oSt.ScaleToPagesX = 1",
        "        oSt.ScaleToPagesY = 1",
        "      End If",
        "      If sGrid = " + "\"on" + "\"" + " Then",
        "        oSt.PrintGrid = True",
        "      ElseIf sGrid = " + "\"off" + "\"" + " Then",
        "        oSt.PrintGrid = False",
        "      End If",
        "    Next",
        "    iFirst = -1",
        "    nChosen = 0",
        "    For i = 0 To oSheets.Count - 1",
        "      oSh = oSheets.getByIndex(i)",
        "      oSt = oStyles.getByName(oSh.PageStyle)",
        "      bShown = oSh.IsVisible",
        "      n = 0",
        "      REM a sheet with no cell content and no drawing prints nothing among the others - but alone",
        "      REM it would come out as one blank page: it counts 0, and alone it is nothing to print",
        "      If bShown Then",
        "        If oSh.queryContentCells(31).Count > 0 Or oSh.DrawPage.Count > 0 Then n = oDoc.getRendererCount(oSh, o())",
        "      End If",
        "      sOut = sOut & " + "\"sheet=" + "\"" + " & i & " + "\"|" + "\"" + " & IIf(bShown, " + "\"" +
                "1" + "\"" + ", " + "\"" + "0" + "\"" + ") & " + "\"|" + "\"" + " & n & " + "\"" + "|" + "\"" +
                " & IIf(oSt.PrintGrid, " + "\"" + "1" + "\"" + ", " + "\"" + "0" + "\"" + ")" +
                " & " + "\"|" + "\"" + " & oSh.Name & Chr(10)",
        "      bChosen = (sSheets = " + "\",all,\"" + ") Or (InStr(sSheets, " + "\",\"" + " & i & " + "\",\"" + ") > 0)",
        "      If bShown And bChosen Then",
        "        If iFirst < 0 Then iFirst = i",
        "        nChosen = nChosen + n",
        "      End If",
        "    Next",
        "    If nChosen > 0 Then",
        "      If sSheets <> " + "\",all,\"" + " Then",
        "        oDoc.CurrentController.setActiveSheet(oSheets.getByIndex(iFirst))",
        "        For i = 0 To oSheets.Count - 1",
        "          oSh = oSheets.getByIndex(i)",
        "          If oSh.IsVisible And InStr(sSheets, " + "\",\"" + " & i & " + "\",\"" + ") = 0 Then oSh.IsVisible = False",
        "        Next",
        "      End If",
        "      nTotal = oDoc.getRendererCount(oDoc, o())",
        "    End If",
        "  ElseIf oDoc.supportsService(" + "\"com.sun.star.text.TextDocument" + "\"" + ") Then",
        "    sKind = \"writer\"",
        "    sFilter = \"writer_pdf_Export\"",
        "    sTurn = JobValue(sJob, " + "\"turn" + "\")",
        "    If sTurn = " + "\"portrait" + "\"" + " Or sTurn = " + "\"landscape" + "\"" + " Then",
        "      oStyles = oDoc.StyleFamilies.getByName(" + "\"PageStyles" + "\"" + ")",
        "      For i = 0 To oStyles.Count - 1",
        "        oSt = oStyles.getByIndex(i)",
        "        If oSt.isInUse() Then",
        "          w = oSt.Width",
        "          h = oSt.Height",
        "          If (sTurn = " + "\"landscape" + "\"" + " And w < h) Or (sTurn = " + "\"portrait" + "\"" + " And w > h) Then",
        "            REM the swap below is what turns the PDF page; the flag only keeps the style honest",
        "            oSt.IsLandscape = (sTurn = " + "\"landscape" + "\"" + ")",
        "            oSt.Width = h",
        "            oSt.Height = w",
        "          End If",
        "        End If",
        "      Next",
        "    End If",
        "    nTotal = oDoc.getRendererCount(oDoc, o())",
        "  Else",
        "    sKind = \"other\"",
        "  End If",
        "  If sKind <> " + "\"other" + "\"" + " And nTotal > 0 Then",
        "    Dim f(0) As New com.sun.star.beans.PropertyValue",
        "    f(0).Name = \"FilterName\"",
        "    f(0).Value = sFilter",
        "    oDoc.storeToURL(JobValue(sJob, " + "\"out\"" + "), f())",
        "  End If",
        "  oDoc.close(True)",
        "  WriteText(sRes, " + "\"id=" + "\"" + " & sId & Chr(10) & " + "\"ok" + "\"" +
                " & Chr(10) & " + "\"kind=" + "\"" + " & sKind & Chr(10) & " + "\"pages=" + "\"" +
                " & nTotal & Chr(10) & sOut)",
        "  StarDesktop.terminate()",
        "  Exit Sub",
        "Fail:",
        "  On Error Resume Next",
        "  WriteText(sRes, " + "\"id=" + "\"" + " & sId & Chr(10) & " + "\"error=" + "\"" +
                " & Err & " + "\" " + "\"" + " & Error\$ & " + "\" (line " + "\"" + " & Erl & " + "\")\"" +
                " & Chr(10))",
        "  If Not IsNull(oDoc) Then oDoc.close(True)",
        "  StarDesktop.terminate()",
        "End Sub",
        "",
        "Function JobValue(sJob As String, sKey As String) As String",
        "  Dim aLines() As String, i As Long",
        "  JobValue = " + "\"\"",
        "  aLines = Split(sJob, Chr(10))",
        "  For i = LBound(aLines) To UBound(aLines)",
        "    If Left(aLines(i), Len(sKey) + 1) = sKey & " + "\"=" + "\"" + " Then",
        "      JobValue = Mid(aLines(i), Len(sKey) + 2)",
        "      Exit Function",
        "    End If",
        "  Next",
        "End Function",
        "",
        "Function ReadText(sUrl As String) As String",
        "  Dim oSfa As Object, oIn As Object, s As String",
        "  oSfa = CreateUnoService(" + "\"com.sun.star.ucb.SimpleFileAccess" + "\"" + ")",
        "  oIn = CreateUnoService(" + "\"com.sun.star.io.TextInputStream" + "\"" + ")",
        "  oIn.setInputStream(oSfa.openFileRead(sUrl))",
        "  oIn.setEncoding(" + "\"UTF-8" + "\"" + ")",
        "  Do While Not oIn.isEOF()",
        "    s = s & oIn.readLine() & Chr(10)",
        "  Loop",
        "  oIn.closeInput()",
        "  ReadText = s",
        "End Function",
        "",
        "Sub WriteText(sUrl As String, s As String)",
        "  Dim oSfa As Object, oOut As Object",
        "  oSfa = CreateUnoService(" + "\"com.sun.star.ucb.SimpleFileAccess" + "\"" + ")",
        "  If oSfa.exists(sUrl) Then oSfa.kill(sUrl)",
        "  oOut = CreateUnoService(" + "\"com.sun.star.io.TextOutputStream" + "\"" + ")",
        "  oOut.setOutputStream(oSfa.openFileWrite(sUrl))",
        "  oOut.setEncoding(" + "\"UTF-8" + "\"" + ")",
        "  oOut.writeString(s)",
        "  oOut.closeOutput()",
        "End Sub",
    ).joinToString("\n")

    /**
     * The folder under the profile that the macro reads job.txt from: the macro asks for
     * $(user)/mtc, and $(user) is the profile's user folder.
     */
    fun mailDir(profile: File): File = File(profile, "user/mtc")
    /**
     * Holds script.xlc, dialog.xlc and the Standard library folder that install fills.
     */
    fun basicDir(profile: File): File = File(profile, "user/basic")

    /**
     * Installs the macro into the profile's Standard basic library. The library index files are written only
     * when absent; the module itself is rewritten whenever its text differs from [moduleXba].
     */
    @Throws(IOException::class)
    fun install(profile: File) {
        val basicRoot = basicDir(profile)
        val standard = File(basicRoot, "Standard")
        // mkdirs makes the basic folder too and returns false when the folder already exists, so
        // the isDirectory check is what decides failure.
        standard.mkdirs()
        if (!standard.isDirectory) throw IOException("cannot make $standard")

        // Only missing files are written, so index files already in the profile, with any
        // libraries they list, are left as they are.
        fun ensure(file: File, text: String) {
            if (!file.exists()) file.writeText(text, Charsets.UTF_8)
        }

        // The index of libraries (used for both script.xlc and dialog.xlc), the Standard library's module list,
        // and its empty dialogue list.
        val indexEntry =
            """<?xml version="1.0" encoding="UTF-8"?>""" +
                "\n" +
                """<!DOCTYPE library:libraries PUBLIC "-//OpenOffice.org//DTD OfficeDocument 1.0//EN" "libraries.dtd">""" +
                "\n" +
                """<library:libraries xmlns:library="http://openoffice.org/2000/library" xmlns:xlink="http://www.w3.org/1999/xlink">""" +
                "\n <library:library library:name=\"Standard\" library:link=\"false\"/>\n</library:libraries>\n"
        val libXlb =
            """<?xml version="1.0" encoding="UTF-8"?>""" +
                "\n" +
                """<!DOCTYPE library:library PUBLIC "-//OpenOffice.org//DTD OfficeDocument 1.0//EN" "library.dtd">""" +
                "\n" +
                """<library:library xmlns:library="http://openoffice.org/2000/library" library:name="Standard" library:readonly="false" library:passwordprotected="false">""" +
                "\n <library:element library:name=\"Module1\"/>\n</library:library>\n"
        val dlgXlb =
            """<?xml version="1.0" encoding="UTF-8"?>""" +
                "\n" +
                """<!DOCTYPE library:library PUBLIC "-//OpenOffice.org//DTD OfficeDocument 1.0//EN" "library.dtd">""" +
                "\n" +
                """<library:library xmlns:library="http://openoffice.org/2000/library" library:name="Standard" library:readonly="false" library:passwordprotected="false"/>""" +
                "\n"

        // The same library index serves for both scripts and dialogues; each lists Standard as a
        // library kept in the profile rather than linked.
        ensure(File(basicRoot, "script.xlc"), indexEntry)
        ensure(File(basicRoot, "dialog.xlc"), indexEntry)
        ensure(File(standard, "script.xlb"), libXlb)
        ensure(File(standard, "dialog.xlb"), dlgXlb)

        val moduleFile = File(standard, "Module1.xba")
        val wanted = moduleXba()
        // A missing or unreadable module reads as null, which never equals the wanted text, so it
        // gets written; a module that already matches is not rewritten.
        val existing = runCatching { moduleFile.readText(Charsets.UTF_8) }.getOrNull()
        if (existing != wanted) moduleFile.writeText(wanted, Charsets.UTF_8)
    }

}
