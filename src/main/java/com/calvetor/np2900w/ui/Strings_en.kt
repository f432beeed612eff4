/*
 * Holds the English user-interface texts as one read-only map from dotted message ids to display
 * text, built the first time Strings_en is touched. Ids share a prefix per area of the app, such
 * as about, bell, file, fw, job, remote, settings or state. The entries are kept in alphabetical
 * id order, which only helps a reader find them, because lookups go by key. Map.get returns null
 * for an id that has no entry, so every id a screen asks for must exist here.
 */
package com.calvetor.np2900w.ui

/**
 * English UI texts, keyed by message id; {0}, {1} … are filled in by the caller.
 */
object Strings_en {
    /**
     * buildMap runs the block against a fresh mutable map and returns it as a read-only Map that
     * iterates in insertion order. Because map is a val inside an object, the block runs once,
     * when the object is first initialised, and every later read sees the same instance. A second
     * put with an id already present silently replaces the first text, so check a new id against
     * the whole list, not only its neighbours.
     */
    val map: Map<String, String> = buildMap {
        // {0} receives the version text and is the only variable part of about.app. The lights and
        // key ids are headings for the tables under the light.* and key.* prefixes further down.
        put("about.app", "MTC NP2900W for Android — version {0}")
        put("about.copyright", "© 2026 MTC. All rights reserved.")
        put("about.key", "PAPER key")
        put("about.lights", "Status lights")
        put("about.lights.note", "Green and red share one window and are never lit together; red always wins. The rhythm carries the meaning, the colour only makes it quicker to read.")
        put("about.link", "Printer firmware updates")
        // The log texts come in pairs: show and hide for one toggle, and saved and failed for the
        // two outcomes of saving. saved takes what was written as {0}, and failed takes the error
        // text.
        put("about.log.failed", "Could not save the log: {0}")
        put("about.log.hide", "Hide the log")
        put("about.log.save", "Save the log for support")
        put("about.log.saved", "Saved on the Desktop: {0}")
        put("about.log.show", "Show the log")
        put("about.product", "Official Wi-Fi print service for the MTC NP2900W mono laser printer.")
        put("about.support", "Support & driver releases:")
        put("about.support.text", "When MTC asks for it, save the driver's log and send them the file.")
        put("about.support.title", "Technical support")
        // about.upd.* covers each outcome of an app update check. latest and none both take the
        // check time as {0} and differ only in whether any release exists. pending and failed take
        // a version, and error takes the reason. checking and dev take nothing and are shown as
        // stored.
        put("about.upd.checking", "Checking for updates…")
        put("about.upd.dev", "Automatic updates are off: this copy is not an installed one")
        put("about.upd.error", "Could not check for updates: {0}")
        put("about.upd.failed", "The update to {0} did not install — it will not be retried; install it by hand")
        put("about.upd.latest", "Up to date (checked at {0})")
        put("about.upd.none", "Up to date — no release published yet (checked at {0})")
        put("about.upd.pending", "Version {0} is available — tap here to download it")
        put("about.warranty", "For warranty service, please contact your reseller.")
        put("app", "Language")
        put("app.title", "MTC NP2900W Driver")
        // bell.* labels a notification list. printed, partial and failed each wrap one item in
        // {0}, and hand takes whatever needs attention. resolved takes an elapsed time after the
        // dot, while resolved.quick has no placeholder, so a caller with no time to show uses
        // resolved.quick instead.
        put("bell.clear", "Clear")
        put("bell.empty", "Nothing new.")
        put("bell.failed", "Did not print: {0}")
        put("bell.hand", "{0} needs you")
        put("bell.open", "Not resolved")
        put("bell.partial", "Partly printed: {0}")
        put("bell.printed", "Printed: {0}")
        put("bell.readall", "Mark all as read")
        // remotejoined.for holds only the "for {0}" fragment under its own id, so it can follow
        // remotejoined or be left out when there is nothing to put in {0}.
        put("bell.remotejoined", "{0} accepted the invitation to print from outside")
        put("bell.remotejoined.for", "for {0}")
        put("bell.remove", "Remove")
        put("bell.resolved", "Resolved · after {0}")
        put("bell.resolved.quick", "Resolved")
        put("bell.title", "Notifications")
        // check.all.ok takes a time in milliseconds as {0}, so 35 gives "Everything works · 35 ms
        // from here to the printer"; check.at takes the time of the check.
        put("check.all.ok", "Everything works · {0} ms from here to the printer")
        put("check.at", "checked at {0}")
        // broken.* gives the long reason and short.* the brief one for the same failures. net,
        // printer and server exist in both sets, and broken.net and short.net hold the same words
        // under separate ids, so editing one leaves the other as it was. gone and refused exist
        // only in the short set.
        put("check.broken.net", "This device has no Internet")
        put("check.broken.printer", "The printer is off or has no Internet at its office")
        put("check.broken.server", "MTC Cloud cannot be reached from this device")
        // Names of the connection kinds this device can report: cable, mobile, none and Wi-Fi.
        put("check.net.ethernet", "Network cable")
        put("check.net.mobile", "Mobile network")
        put("check.net.none", "No network")
        put("check.net.wifi", "Wi-Fi")
        put("check.pc", "This device")
        put("check.short.gone", "Not seen for a while")
        put("check.short.net", "This device has no Internet")
        put("check.short.printer", "Printer off or offline")
        put("check.short.refused", "Not allowed now")
        put("check.short.server", "MTC Cloud cannot be reached")
        put("check.why", "Why")
        put("common.no", "No")
        put("common.yes", "Yes")
        put("dlg.close", "Close")
        put("dup.alt", "Or press the PAPER key on the printer.")
        put("dup.go", "Continue")
        put("dup.going", "Continuing…")
        put("dup.line", "Take the printed sheets out, turn them over as shown, put them back into the tray, then tap Continue.")
        put("dup.title", "Turn the sheets over")
        // There are two duration templates. dur.hmin takes hours as {0} and minutes as {1}, so 1
        // and 5 give "1 h 5 min", while dur.min takes minutes only. The map holds no rule for
        // choosing between them; the code that formats the duration makes that choice.
        put("dur.hmin", "{0} h {1} min")
        put("dur.min", "{0} min")
        put("fact.firmware", "Firmware")
        put("fact.left", "Time left")
        put("fact.link", "Connection")
        put("fact.pages", "Printed")
        put("fact.printer", "Printer")
        put("fact.usb", "USB cable")
        put("fact.wifi", "Wi-Fi")
        // file.bad, file.mixed, file.unreadable and file.toomany are the refusals shown when files
        // are picked. They name the accepted kinds of file in plain words, so any change to the
        // accepted kinds needs the same change in these texts.
        put("file.bad", "This file cannot be printed from here. Choose a PDF, a Word or Excel document, or photos (JPG, PNG, HEIC). For PowerPoint and other documents, save or share the file as PDF first.")
        put("file.cancel", "Cancel")
        put("file.close", "Close")
        put("file.copies", "Copies")
        // {0} is the largest number of copies allowed for the job; the limit itself is not held
        // here.
        put("file.copies.max", "Up to {0} copies for this job")
        put("file.dark.dark", "Darker")
        put("file.dark.light", "Lighter")
        put("file.duplex", "2-sided printing")
        put("file.duplex.cloud", "2-sided printing works only next to the printer")
        put("file.duplex.many", "2-sided printing works with one printer at a time")
        put("file.duplex.mixed", "2-sided printing needs pages of one size – choose a paper")
        put("file.duplex.one", "2-sided printing needs at least 2 pages")
        // file.excel.* are the sheet options for spreadsheet documents. The fit choices file, page
        // and width sit under the fit heading, and empty is a one-word marker.
        put("file.excel.empty", "empty")
        put("file.excel.fit", "Fit to")
        put("file.excel.fit.file", "As in the file")
        put("file.excel.fit.page", "Whole sheet on one page")
        put("file.excel.fit.width", "One page wide")
        put("file.excel.grid", "Print gridlines")
        put("file.excel.sheets", "Sheets to print")
        // fit.inline is the start of a sentence with no ending of its own; whatever is shown after
        // it completes the phrase.
        put("file.fit.inline", "Shrink borderless pages into")
        // locked and the office.* texts explain why a document could not be prepared and what to
        // do instead. None has a placeholder, so each is shown exactly as stored.
        put("file.locked", "This PDF is password-protected. Open it in a PDF app, remove the password or print from there.")
        put("file.mixed", "Choose one PDF, Word or Excel document, or one or more photos – one kind at a time.")
        put("file.noprinter", "Set up a printer on the Printer tab first.")
        put("file.office.empty", "There is nothing to print on the sheets chosen – choose another sheet.")
        put("file.office.failed", "This document could not be prepared for printing. It may be damaged or password-protected – save it as PDF in its own app, then print the PDF.")
        put("file.office.layout", "The pages could not be laid out with this choice – the previous layout is kept.")
        put("file.office.missing", "This device cannot prepare Word or Excel documents itself. Save or share the document as PDF, then print the PDF.")
        put("file.office.slow", "Preparing this document took too long and was stopped. Save it as PDF in its own app, then print the PDF.")
        put("file.opening", "Opening the file…")
        put("file.options", "Print options")
        // bleed.actual and bleed.fit describe a page that reaches the paper edge under each
        // borderless setting; in bleed.fit, {0} is the margin in millimetres, so 5 gives "an even
        // 5 mm margin". nobleed covers a page on which the setting makes no difference. fit.on and
        // fit.off below are the short summaries of the same setting, and fit.on takes the same
        // margin.
        put("file.options.bleed.actual", "This page reaches the edge of the paper - printed at its size, what lies closest to the edge is lost.")
        put("file.options.bleed.fit", "This page reaches the edge of the paper - it is shrunk to fit inside an even {0} mm margin.")
        // changed, reset, save, saved and hint belong to per-print options that can differ from
        // the stored defaults. hint and saved tell the user whether a change stays with this print
        // or becomes the default.
        put("file.options.changed", "Not the default")
        put("file.options.dark", "Darkness {0}")
        put("file.options.fit.off", "Borderless: actual size")
        put("file.options.fit.on", "Borderless: shrunk into {0} mm")
        put("file.options.hint", "For this print only - your defaults in Settings stay as they are.")
        put("file.options.nobleed", "This page does not reach the edge of the paper - this option changes nothing on it.")
        put("file.options.reset", "Back to default")
        put("file.options.save", "Save as default")
        put("file.options.saved", "Saved as this device's default - every print uses it from now on.")
        put("file.orient", "Orientation")
        put("file.orient.auto", "Auto")
        put("file.orient.landscape", "Landscape")
        put("file.orient.portrait", "Portrait")
        // "page(s)" here and "photo(s)" in file.photos avoid a separate singular and plural text;
        // {0} is the count.
        put("file.pages", "{0} page(s)")
        put("file.paper", "Paper")
        put("file.paper.doc", "As in the file")
        // Each parity choice has a long form and a .short form for tight spaces; both name the
        // same choice.
        put("file.parity.all", "All pages")
        put("file.parity.even", "Even pages")
        put("file.parity.even.short", "Even")
        put("file.parity.odd", "Odd pages")
        put("file.parity.odd.short", "Odd")
        put("file.photos", "{0} photo(s), one per sheet")
        // pick.all takes the total page count. pick.some takes the chosen count as {0}, the total
        // as {1} and the chosen list as {2}, so 3, 10 and "1-3" give "3 of 10 pages print: 1-3".
        // pick.none has no placeholder and covers a chosen count of zero.
        put("file.pick.all", "All {0} pages print")
        put("file.pick.none", "No page chosen – tick at least one")
        put("file.pick.some", "{0} of {1} pages print: {2}")
        put("file.preparing", "Preparing the document…")
        put("file.preparing.note", "Word and Excel documents are laid out into pages on this device – nothing is sent over the internet. This takes a few seconds.")
        put("file.preview.failed", "The preview of this page could not be made")
        put("file.preview.hint", "Black and white, exactly as it will come out · click ✓ on a page to leave it out or put it back")
        put("file.preview.keep", "Print this page")
        put("file.preview.leave", "Leave this page out")
        put("file.preview.making", "Making the preview…")
        // preview.page takes the page number and the total. page.sheet adds a sheet name as {2}
        // after a dot, so 2, 7 and "Sales" read "Page 2 of 7 · Sales".
        put("file.preview.page", "Page {0} of {1}")
        put("file.preview.page.sheet", "Page {0} of {1} · {2}")
        put("file.preview.relayout", "Laying the pages out again with the new choice…")
        put("file.preview.relayout.note", "Usually 1–2 seconds")
        put("file.preview.skip", "This page will not print")
        // print is the plain button text, and busy stands in for it while pages are being laid
        // out.
        put("file.print", "Print")
        put("file.print.busy", "Laying out…")
        // one and pages differ by count, and each has a .copies form that adds the copy count.
        // Both .copies forms read the copy count from {1}, so the list 4 and 2 gives "Print 4
        // pages × 2 copies". The one-page form reads only the 2 and gives "Print 1 page × 2
        // copies".
        put("file.print.one", "Print 1 page")
        put("file.print.one.copies", "Print 1 page × {1} copies")
        put("file.print.pages", "Print {0} pages")
        put("file.print.pages.copies", "Print {0} pages × {1} copies")
        // The leading space and dot show that this text is appended to another text rather than
        // shown alone; {0} is the number of printers.
        put("file.print.printers", " · {0} printers")
        put("file.printer", "Printer")
        put("file.printer.all", "Select all")
        // printer.busy and printer.waiting take a count of waiting jobs; idle is the free state
        // and takes no count.
        put("file.printer.busy", "Printing · {0} waiting")
        put("file.printer.each", "Each ticked printer prints the whole job")
        put("file.printer.idle", "Free")
        put("file.printer.none", "No printer is on – switch one on, or connect its USB cable")
        put("file.printer.pick", "Choose a printer")
        put("file.printer.searching", "Looking for printers…")
        put("file.printer.unall", "Deselect all")
        put("file.printer.waiting", "{0} waiting")
        put("file.range", "Pages")
        put("file.range.all", "All")
        // range.bad and range.help both take the last page number as {0}. With 12, range.help
        // reads "Page numbers and ranges from 1 to 12, separated by commas." range.count takes the
        // number of pages the choice covers.
        put("file.range.bad", "Not a valid choice – use pages 1 to {0}, like 1-5, 8.")
        put("file.range.count", "{0} page(s) will print")
        put("file.range.help", "Page numbers and ranges from 1 to {0}, separated by commas.")
        put("file.range.hint", "e.g. 1-3, 5")
        put("file.range.some", "Choose pages")
        put("file.title", "Print a file")
        // The limit of 50 files exists only in this text. Nothing in the map enforces it, so
        // changing the limit means changing this text too.
        put("file.toomany", "Too many files at once – choose at most 50.")
        put("file.unreadable", "This file could not be opened. It may be damaged or not really a PDF or photo.")
        put("firmware.title", "Printer firmware")
        // fw.* covers printer firmware: checking for a release, confirming the update, showing
        // progress and reporting errors. The cable texts cover a printer that updates only over
        // USB.
        put("fw.cable.once", "Update by cable once")
        put("fw.cable.only", "Updates with the USB cable")
        put("fw.cancel", "Cancel")
        put("fw.check.failed", "Could not check for updates – no internet?")
        put("fw.checking", "Checking the printer…")
        put("fw.checking.release", "Checking for a new firmware…")
        // Two newline escapes in confirm split the question from its warning paragraph. {0} is the
        // current firmware and {1} the target, so 1.4 and 2.1 read "Update the printer from
        // firmware 1.4 to 2.1?".
        put("fw.confirm", "Update the printer from firmware {0} to {1}?\n\nThe printer restarts, about 1 minute. Do not switch it off meanwhile. Keep this app open until it finishes.")
        put("fw.confirm.title", "Printer firmware update")
        // copying, downloading and uploading each put a literal percent sign after {0}, so {0}
        // takes a bare number: 40 gives "Downloading 40%". done takes the version reached.
        put("fw.copied", "✔ Copied – the printer installs it and restarts by itself")
        put("fw.copying", "Copying {0}%")
        put("fw.done", "✔ Updated to {0}")
        put("fw.downloading", "Downloading {0}%")
        // drive.ask takes the firmware version as {0} and the drive name as {1}, with a blank line
        // between the question and the warning. drive.found takes the drive name alone.
        put("fw.drive.ask", "Copy firmware {0} onto the printer’s drive {1}?\n\nThe printer installs it and restarts by itself, about 1 minute. Do not switch it off meanwhile.")
        put("fw.drive.copy", "Copy firmware")
        put("fw.drive.found", "Update drive {0} found")
        // fw.err.* are the outcomes of a failed or refused update. Most are fixed texts. other
        // takes a code shown in parentheses, otherver and unconfirmed take the firmware the
        // printer reports, and copy takes the copy error.
        put("fw.err.auth", "The printer refused the update")
        put("fw.err.busy", "The printer is busy – try again in a moment")
        put("fw.err.cable", "This printer updates with the USB cable")
        put("fw.err.canceled", "Update canceled – the printer keeps its current firmware")
        put("fw.err.connection", "The connection to the printer was lost – it keeps its current firmware. Try again.")
        put("fw.err.copy", "Could not copy the file: {0}")
        put("fw.err.corrupt", "The file was damaged in transfer – try again")
        put("fw.err.current", "The printer already has this firmware or a newer one")
        put("fw.err.download", "Could not download the firmware – check the Internet connection")
        put("fw.err.flash", "Update failed – the printer keeps its current firmware")
        put("fw.err.memory", "The printer is busy – restart it and try again")
        put("fw.err.notfw", "This file is not a firmware for this printer")
        put("fw.err.older", "The printer already has a newer firmware")
        put("fw.err.other", "Update failed ({0}) – the printer keeps its current firmware")
        put("fw.err.otherver", "The printer came back with firmware {0}")
        put("fw.err.ownjob", "Wait until this device’s print jobs have finished")
        put("fw.err.rejoin", "On Wi-Fi Direct, join the printer’s network again.")
        put("fw.err.rollback", "The printer went back to its previous firmware – update it with the cable")
        put("fw.err.selfupdate", "The driver is updating itself – try again in a minute")
        put("fw.err.timeout", "The printer has not come back – check that it is on")
        put("fw.err.unconfirmed", "The printer restarted with firmware {0} but has not confirmed it yet – check this line again in a minute")
        put("fw.err.unreachable", "The printer cannot be reached over the network")
        put("fw.err.updating", "An update is already in progress")
        // force.body takes the printer name as {0}, its current firmware as {1} and the required
        // firmware as {2}. The other force.* texts are the title, the buttons and the two waiting
        // cases: another device is updating, or the printer is busy with a job.
        put("fw.force.body", "{0} runs firmware {1}. Update it to {2} - the app and the printer's firmware must match. Print jobs for this printer wait, and print by themselves once it is done.")
        put("fw.force.other", "Another device is updating this printer - wait a moment.")
        put("fw.force.retry", "Try again")
        put("fw.force.title", "The printer's firmware needs an update")
        put("fw.force.update", "Update now")
        put("fw.force.waiting", "The printer is busy with someone's job - the update starts by itself as soon as it is free.")
        put("fw.how", "How?")
        put("fw.latest.tip", "The newest firmware")
        put("fw.notes", "What’s new in {0}:")
        put("fw.refresh.tip", "Check for a new firmware now")
        put("fw.restarting", "Restarting…")
        // fw.steps is one text holding four numbered steps separated by newline escapes; only step
        // four has a placeholder, the firmware version.
        put("fw.steps", "1. Connect the printer to a PC with the USB cable.\n2. Switch the printer off.\n3. Hold the PAPER key while you switch the printer on. A drive named NP2900W-FW appears on the PC.\n4. On that PC, the MTC NP2900W driver offers to copy firmware {0} onto the drive. The printer installs it and restarts by itself.")
        put("fw.steps.title", "Update the printer’s firmware")
        put("fw.update", "Update")
        put("fw.update.tip", "Firmware {0} is available for this printer")
        put("fw.uploading", "Updating {0}%")
        put("fw.verifying", "Verifying…")
        put("fw.via.usb", "USB cable")
        put("fw.via.wifi", "Wi-Fi")
        put("hdr.role", "Print service")
        // health.* and signal.* further down are four-step ratings, and none of them takes a
        // placeholder.
        put("health.down", "Not connected")
        put("health.good", "Good")
        put("health.poor", "Poor")
        put("health.slow", "Slow")
        // hero.cloud.* explains why printing through the remote route is not possible right now,
        // with one text per reason, each ending with what to do. None takes a placeholder.
        put("hero.cloud.expired", "Your time to print here is over – ask the printer's office to extend it")
        put("hero.cloud.gone", "The printer has not been seen for a while – it is off, or its office reset printing from outside: ask them for a new invitation")
        put("hero.cloud.noserver", "MTC Cloud cannot be reached – check this device's Internet connection")
        put("hero.cloud.off", "Printing from outside is off at the printer – ask its office to turn it on")
        put("hero.cloud.offline", "The printer is off or has no Internet – a job sent now is refused; try again later")
        put("hero.cloud.removed", "Not allowed to print here now – ask the printer's office to let this device back, or for a new invitation")
        // The hero.ready.* variants say which route is ready: USB, Wi-Fi or remote. usb.nowifi is
        // the extra line shown when Wi-Fi cannot reach the printer and USB is used instead.
        put("hero.ready", "Ready to print")
        put("hero.ready.remote", "Ready to print from outside")
        put("hero.ready.sub", "Print from any app to “MTC NP2900W”.")
        put("hero.ready.usb", "Ready to print over USB")
        put("hero.ready.usb.nowifi", "Wi-Fi cannot reach the printer – it prints over the USB cable.")
        put("hero.ready.wifi", "Ready to print over Wi-Fi")
        put("hero.route.remote", "This device is not on the printer's network: printing goes through MTC Cloud")
        // {0} names the other printer found on the cable, the same kind of value that
        // hint.offline.otherusb and spec.usb.other take.
        put("hero.usb.otherprinter", "The USB cable is connected to another printer ({0}) – this one prints over Wi-Fi.")
        // hint.* texts tell the user what to do. Most share their suffix with a state.* id, such
        // as door, jam, paper and toner, and hint.job.* share theirs with job.* ids such as
        // failed, partial and refused. Adding a state or job id without a matching hint.* partner
        // leaves that pair incomplete in this map.
        put("hint.door", "Close the cover. The job continues by itself.")
        put("hint.flip", "Take the printed sheets out, turn them over and put them back into the tray.")
        put("hint.held", "Look at the printer’s lights for the fault.")
        put("hint.jam", "Open the cover, remove the jammed sheet and close the cover. The printer prints that sheet again by itself.")
        put("hint.job.busytimeout", "The printer was busy with other jobs the whole time. Press Print again when it is free.")
        put("hint.job.failed", "Check the printer, then press Print again.")
        put("hint.job.interrupted", "Check what came out, then press Print again if pages are missing.")
        // The minimum firmware named here is plain text in the message; nothing in the map ties it
        // to any check.
        put("hint.job.oldfirmware", "This driver prints to NP2900W printers with firmware 2.0 or newer. Update the printer with the USB drive (hold the key while switching it on), then press Print again.")
        put("hint.job.partial", "Remove the sheets that came out; Print again prints the whole document.")
        put("hint.job.printerchanged", "The printer was changed after this job was sent. Press Print again to print it on the printer chosen now.")
        put("hint.job.refused", "The printer did not accept the document. Press Print again; if it happens again, send the log.")
        put("hint.job.unreachable", "Check the printer and its connection, then press Print again.")
        put("hint.job.usbbusytimeout", "Close the other program that uses the printer, then press Print again.")
        put("hint.nomodel", "Nothing can print on this printer until it gets a firmware that supports its model – over Wi-Fi or over the USB cable. Contact the seller.")
        put("hint.nopath", "Turn the printer off and on again. If it stays like this, contact service.")
        // hint.offline takes as {0} the number of minutes a job keeps waiting, so 10 ends the text
        // with "Jobs wait up to 10 minutes and retry by themselves."
        put("hint.offline", "Check that the printer is on and on the same Wi-Fi as this device. Jobs wait up to {0} minutes and retry by themselves.")
        put("hint.offline.otherusb", "The USB cable is connected to another printer ({0}). Plug in this PC's printer, or put this PC on the printer's Wi-Fi.")
        put("hint.ota", "Do not switch the printer off. Printing continues by itself when the update is done.")
        put("hint.otarestart", "The printer is back in about a minute.")
        put("hint.paper", "Load paper into the tray, then press the key on the printer. The job continues from where it stopped.")
        put("hint.resuming", "Nothing to do – the job continues in a moment.")
        put("hint.service", "The printer cannot print until it is repaired. Contact service.")
        put("hint.toner", "Insert the toner cartridge and close the cover. The job continues by itself.")
        put("hint.warmup", "Nothing to do.")
        // job.* are the status words for one job on this device, from queued through sending and
        // printing to printed, plus the waiting and failure cases. None takes a placeholder, so
        // any details of the job have to be shown apart from these texts.
        put("job.busy", "The printer’s queue is full – waiting for a place")
        put("job.busytimeout", "Printer stayed busy")
        put("job.cancel", "Cancel")
        put("job.canceled", "Canceled")
        put("job.canceling", "Canceling…")
        put("job.damaged", "Printed, but the printer reports the page may be incomplete – check the sheet")
        put("job.dismiss", "Dismiss")
        put("job.dismissed", "Dismissed")
        put("job.duplex.gate", "The back sides waited for paper – load paper, then print again")
        put("job.duplex.remote", "2-sided printing works only next to the printer")
        put("job.duplex.reprint", "Print again prints only the pages that are missing")
        put("job.failed", "Failed")
        put("job.filemissing", "Document file is missing")
        put("job.fwneeded", "Waiting for the printer's firmware update")
        put("job.held", "Held by the printer")
        put("job.inline", "Waiting for its turn at the printer")
        put("job.interrupted", "Interrupted – the app was closed while this job was printing")
        put("job.noprinter", "No printer chosen – open the Printer tab and choose one")
        put("job.oldfirmware", "The printer needs a firmware update")
        put("job.partial", "Only some pages came out")
        put("job.printed", "Printed")
        put("job.printerchanged", "This job was for another printer")
        put("job.printing", "Printing")
        put("job.queued", "Queued")
        put("job.refused", "Refused by the printer")
        put("job.remoteexpired", "Your time for printing from outside is over – ask someone at the office to extend it")
        put("job.remoteoff", "Printing from outside is turned off at the printer")
        put("job.remoteoffline", "The printer is off or has no Internet – nothing was sent")
        put("job.remoteremoved", "This device may not print to this printer from outside now – ask the printer's office to let it back, or for a new invitation")
        put("job.rendering", "Rendering")
        put("job.retry", "Print again")
        put("job.sending", "Sending")
        put("job.unreachable", "Printer not reachable")
        put("job.usbbusy", "The USB port is in use by another program – waiting")
        put("job.usbbusytimeout", "The USB port stayed in use by another program")
        put("job.usbother", "The USB cable is connected to another printer – waiting for this PC's printer")
        put("job.waitprinter", "Waiting for the printer on Wi-Fi")
        put("job.waitremote", "Waiting for the Internet to reach the printer")
        put("job.waitusb", "Waiting for the printer on the USB cable")
        // jobs.count.one and jobs.count.n are the singular and plural counts. The map has no
        // plural rule, so exactly one job uses .one, and any other count uses .n with the count in
        // {0}.
        put("jobs.count.n", "{0} jobs")
        put("jobs.count.one", "1 job")
        put("jobs.empty", "No jobs waiting.")
        put("jobs.title", "Jobs on this device")
        put("jobs.viewing", "on show")
        // join.minute states that an invitation lasts one minute. The same limit is written into
        // remote.join.badinvite and remote.qr.hint, so the three texts have to change together.
        put("join.add", "Add printer")
        put("join.ask", "Add the printer from this invitation?")
        put("join.minute", "An invitation works once, within 1 minute of being made.")
        put("join.title", "Add a printer with an invitation link")
        // keep.* gives the channel name, title and body for the message shown while printing is
        // kept going; notify.* below names the separate channel for job messages.
        put("keep.channel", "Printing in progress")
        put("keep.text", "Keeping the connection to the printer while your documents wait their turn and print.")
        put("keep.title", "MTC NP2900W is printing")
        // key.* and light.* come in pairs. As their values show, the .p text describes what the
        // user does or sees on the printer and the .m text what it means, so each .p id needs its
        // .m partner.
        put("key.hold3.m", "Let go: prints the test page")
        put("key.hold3.p", "Hold 3 s (blue blinks)")
        put("key.hold8.m", "Let go: erases the saved Wi-Fi network")
        put("key.hold8.p", "Hold 8 s (blue blinks very fast)")
        put("light.blue.blink.m", "A print job is waiting")
        put("light.blue.blink.p", "Blue, steady blink")
        put("light.blue.solid.m", "Idle, or printing normally")
        put("light.blue.solid.p", "Blue, solid")
        put("light.green.beat.m", "Connected to Wi-Fi")
        put("light.green.beat.p", "Green, short blip every 3 s")
        put("light.green.fast.m", "Joining a Wi-Fi network")
        put("light.green.fast.p", "Green, fast blink")
        put("light.green.slow.m", "Wi-Fi setup page is open")
        put("light.green.slow.p", "Green, slow blink")
        put("light.red.2.m", "Paper jam")
        put("light.red.2.p", "Red, bursts of 2 blinks")
        put("light.red.3.m", "Toner cartridge")
        put("light.red.3.p", "Red, bursts of 3 blinks")
        put("light.red.blink.m", "Out of paper: load paper, then tap the PAPER key")
        put("light.red.blink.p", "Red, steady blink")
        put("light.red.solid.m", "Cover open")
        put("light.red.solid.p", "Red, solid")
        put("log.openfolder", "Open log folder")
        put("log.share", "Share log")
        put("nav.about", "About")
        put("nav.jobs", "Status")
        put("nav.printer", "Printer")
        put("nav.settings", "Settings")
        put("notify.channel", "Print jobs")
        put("notify.tap", "Tap to see the printer")
        // onboard.overlay.* asks for the Android "Display over other apps" permission; go and
        // later are the two answers.
        put("onboard.overlay.go", "Allow")
        put("onboard.overlay.later", "Later")
        put("onboard.overlay.text", "So that this app can bring its status screen forward every time this device prints, Android needs the “Display over other apps” permission. You can change this later in Settings.")
        put("onboard.overlay.title", "Show the printer status when you print")
        put("picker.add", "Add a printer with an invitation link")
        put("picker.cloud.lost", "not allowed now")
        put("picker.cloud.offline", "off or no Internet")
        put("printer.choose", "Use this printer")
        put("printer.current", "Current printer:")
        put("printer.firmware", "Firmware")
        put("printer.forget", "Stop using this printer")
        // forget.ask takes the printer name as {0} and puts a blank line between the question and
        // what happens to waiting jobs.
        put("printer.forget.ask", "Stop using {0} on this device?\n\nJobs still waiting are canceled; choose a printer again to print.")
        put("printer.found", "{0} printer(s) found")
        // found.cloud splits the count into printers on this network as {0} and printers reached
        // through the cloud as {1}; found takes the total alone.
        put("printer.found.cloud", "{0} on this network · {1} through MTC Cloud")
        put("printer.inuse", "In use")
        put("printer.none.sub", "Tap “Current printer” above to choose one.")
        put("printer.none.title", "No printer chosen")
        put("printer.notfound", "No NP2900W printer answered. Check that it is on and on the same Wi-Fi as this device.")
        put("printer.picker.hint", "tap to choose")
        put("printer.picker.none", "No printer chosen – tap to choose")
        put("printer.reload", "Look again")
        put("printer.rename", "Rename printer")
        // The 32-character limit appears only in rename.bad, and nothing here enforces it.
        // rename.hint takes the name that an empty entry falls back to, while rename.same and
        // rename.failed take the name and the error.
        put("printer.rename.bad", "The name may have up to 32 characters, with no special control characters.")
        put("printer.rename.direct", "The name cannot be changed over Wi-Fi Direct – use the network or the USB cable.")
        put("printer.rename.failed", "The printer did not take the name: {0}")
        put("printer.rename.hint", "The name is kept in the printer: every computer and phone shows it. Leave it empty to go back to {0}.")
        put("printer.rename.label", "Name")
        put("printer.rename.offline", "The printer cannot be reached right now.")
        put("printer.rename.old", "Update the printer's firmware to give it a name.")
        put("printer.rename.same", "{0} already has this name – choose another.")
        put("printer.rename.save", "Save")
        put("printer.rename.saving", "Saving…")
        put("printer.rename.wifi", "The printer’s own Wi-Fi takes the name too (“… Direct”): phones printing over it join it again.")
        put("printer.samename", "Another printer has this name too – rename one")
        put("printer.scanning", "Scanning the network…")
        put("printer.testsheet.name", "Test sheet")
        put("printer.testsheet.print", "Print test sheet")
        // today.fmt takes the job count as {0} and the sheet count as {1}, so 3 and 12 give "3
        // jobs · 12 sheets".
        put("printer.today.fmt", "{0} jobs · {1} sheets")
        // queue.remote marks a queued job as remote and puts {0} after the dot. The remote.* texts
        // that follow cover the remote feature: turning it on and off, inviting devices with a QR
        // code, the device list, health details and errors.
        put("queue.remote", "From outside · {0}")
        put("remote.auto", "automatic")
        put("remote.block", "Block")
        put("remote.blocked.n", "{0} blocked")
        put("remote.blocked.old", "{0} device(s) blocked earlier")
        put("remote.cancel", "Cancel")
        // confirm.block, block2, forget and remove take a name as {0}, while confirm.off and
        // confirm.on take none. block and block2 are two wordings of the same question under
        // separate ids.
        put("remote.confirm.block", "Block {0}? It is removed, its print jobs are canceled, and it can never be invited again.")
        put("remote.confirm.block2", "Block {0}? It will not print, connect, or come back with an invitation until you unblock it. Its waiting jobs are canceled.")
        put("remote.confirm.forget", "Remove {0} from your printers? You will need a new invitation to print to it from outside.")
        put("remote.confirm.off", "Turn off printing from outside? Every device loses access at once and their jobs are canceled. The list is kept.")
        put("remote.confirm.on", "The printer will stay connected to the Internet through MTC Cloud. People outside can print only after being invited with a QR code from a device here.")
        put("remote.confirm.remove", "Remove {0}? Its print jobs are canceled.")
        put("remote.details", "Details")
        put("remote.details.hide", "Hide details")
        put("remote.dev.blocked", "Blocked")
        put("remote.dev.live", "Connected")
        put("remote.dev.recent", "{0} page(s) recently")
        put("remote.devices.none", "No one yet – use Share this printer to invite someone.")
        // The limit of 10 devices is written into devices.title, remote.full, remote.join.full and
        // remote.self.hint. devices.title takes the current count as {0}, so 4 gives "(4/10)".
        // Changing the limit means editing all four texts.
        put("remote.devices.title", "Devices that print from outside ({0}/10)")
        put("remote.done", "Done")
        // dur.* are the choices for how long an invited device may print; left.* further down
        // states the time that remains.
        put("remote.dur.15m", "15 minutes")
        put("remote.dur.1h", "1 hour")
        put("remote.dur.1month", "1 month")
        put("remote.dur.forever", "Forever")
        // err.* are the refusals of a remote request, and none of them takes a placeholder.
        put("remote.err.bad", "The printer did not accept the request")
        put("remote.err.face", "This can be done only from a device on the printer's network")
        put("remote.err.nodevice", "That device is no longer on the list")
        put("remote.err.notime", "The printer has not reached the Internet yet – try again in a moment")
        put("remote.err.off", "Printing from outside is off")
        put("remote.extend", "Extend")
        put("remote.full", "The list already has 10 devices – remove one to invite someone new")
        // h.* are the health details. drops.last takes the drop count as {0}, followed by two
        // values after "last:" as {1} and {2}. latency.fmt takes the current round trip, the
        // hour's average and the hour's worst, so 40, 55 and 120 read "40 ms (last hour: average
        // 55 ms, worst 120 ms)".
        put("remote.h.drops", "Drops in the last 24 hours")
        put("remote.h.drops.last", "{0} (last: {1} – {2})")
        put("remote.h.latency", "Round trip")
        put("remote.h.latency.fmt", "{0} ms (last hour: average {1} ms, worst {2} ms)")
        put("remote.h.live", "Connected now")
        put("remote.h.live.n", "{0} of {1} devices")
        put("remote.h.live.none", "none")
        put("remote.h.secure", "Security")
        put("remote.h.secure.v", "Encrypted from the device to the printer")
        put("remote.h.server", "Server")
        put("remote.h.since", "Connected since")
        // The why reasons are numbered 1 to 4 inside their ids. A number with no entry has no
        // text, since Map.get returns null for it.
        put("remote.h.why.1", "the printer's Wi-Fi was lost")
        put("remote.h.why.2", "no answer from MTC Cloud")
        put("remote.h.why.3", "closed by MTC Cloud")
        put("remote.h.why.4", "the connection broke")
        put("remote.h.wifi", "Printer's Wi-Fi")
        put("remote.idle", "not used for a long time")
        // join.* are the outcomes of using an invitation. join.ok takes the printer name as {0}
        // and the allowed period as {1}, which appears in parentheses.
        put("remote.join.badinvite", "This invitation was already used, taken back or is older than 1 minute – ask for a new one")
        put("remote.join.blocked", "This printer does not accept this device")
        put("remote.join.full", "The printer's list is full (10 devices) – ask the office to remove one")
        put("remote.join.notime", "The printer has just connected – try again in a moment")
        put("remote.join.off", "Printing from outside is turned off at the printer")
        put("remote.join.offline", "The printer is off or has no Internet")
        put("remote.join.ok", "Added – you can print to {0} from anywhere ({1})")
        put("remote.join.refused", "The printer did not accept the invitation")
        put("remote.join.unreachable", "Could not reach MTC Cloud – check the Internet connection")
        put("remote.kind.other", "Device")
        put("remote.last", "last print {0}")
        put("remote.last.never", "not printed yet")
        // left.* describes the time that remains: hours and min take a number, until takes an end
        // time, and expired and forever need none.
        put("remote.left.expired", "Expired")
        put("remote.left.forever", "Forever")
        put("remote.left.hours", "{0} h left")
        put("remote.left.min", "{0} min left")
        put("remote.left.until", "until {0}")
        put("remote.mine.forget", "Remove")
        put("remote.mine.lost", "Not allowed now – ask the printer's office")
        put("remote.mine.use", "Use this printer")
        put("remote.off.explain", "When on, people you invite with a QR code can print to this printer from anywhere.")
        put("remote.off.wipe", "Also wipe the device list (every old QR code and link stops working)")
        put("remote.office.lost", "Could not reach the printer on this network")
        put("remote.office.title", "Printing from outside")
        put("remote.paste.add", "Add")
        put("remote.paste.bad", "This is not an invitation link")
        put("remote.paste.hint", "Paste the invitation link you received.")
        put("remote.paste.joining", "Contacting the printer…")
        // qr.* labels the invitation QR code; qr.left takes as {0} how long the code stays valid.
        put("remote.qr.copied", "Link copied")
        put("remote.qr.copy", "Copy link")
        put("remote.qr.expired", "This QR code has expired")
        put("remote.qr.hint", "Scan it with the other device's camera or in the MTC NP2900W app, or send the link. It works once, within 1 minute.")
        put("remote.qr.left", "Valid for {0}")
        put("remote.qr.make", "Create the QR code")
        put("remote.qr.new", "New QR code")
        put("remote.remove", "Remove")
        // self.* adds this device itself to the printer's device list, where it counts toward the
        // same limit as invited devices.
        put("remote.self", "Use this device when away")
        put("remote.self.adding", "Adding this device…")
        put("remote.self.done", "This device can now print from outside")
        put("remote.self.go", "Add this device")
        put("remote.self.hint", "Adds this device to the printer's devices, so that it can print through MTC Cloud when it is not on this network. It counts as one of the 10 devices; extend it or remove it here like any other.")
        put("remote.share", "Share this printer")
        put("remote.share.for", "Allow printing for:")
        // state.* gives the feature's status line. uphealth takes a health word as {0} and a round
        // trip in milliseconds as {1}, so Good and 40 end the line with "Good · 40 ms".
        put("remote.state.connecting", "On · connecting to MTC Cloud…")
        put("remote.state.nonet", "On, but the printer has no Internet")
        put("remote.state.notime", "On · getting the time from the Internet…")
        put("remote.state.paused", "On · MTC Cloud is paused for maintenance")
        put("remote.state.up", "On · connected to MTC Cloud")
        put("remote.state.uphealth", "On · MTC Cloud · {0} · {1} ms")
        put("remote.support", "Support code: {0}")
        put("remote.turnoff", "Turn off")
        put("remote.turnon", "Turn on")
        put("remote.unblock", "Unblock")
        // route.remote.short is the brief tag for the remote route. The scan.* texts below cover
        // reading an invitation from the camera, a picture or a pasted link, each with a .sub line
        // under its heading.
        put("route.remote.short", "from outside")
        put("scan.broken", "This invitation link is incomplete – ask for the QR code again, or copy the whole link.")
        put("scan.camera", "Scan a QR code")
        put("scan.camera.sub", "The QR code on the screen of a device where the printer is")
        put("scan.gallery", "Picture")
        put("scan.hint", "Fit the QR code inside the frame")
        put("scan.image", "Choose a picture of the QR code")
        put("scan.image.sub", "A screenshot or photo of it sent to you in a message")
        put("scan.nocamera", "Allow the camera to scan the QR code – or choose a picture of it.")
        put("scan.noqr", "No QR code was found in this picture – choose a clearer one, or scan with the camera.")
        put("scan.notours", "This QR code is not an MTC printer invitation.")
        put("scan.paste", "Paste the link")
        put("scan.paste.sub", "An invitation link copied from a message")
        put("scan.settings", "Open settings")
        put("scan.title", "Scan the invitation QR code")
        put("scan.torch", "Light")
        // settings.cal.* reports where the position shift is kept: on this device, or in the
        // printer named by {0}. failed takes the error.
        put("settings.app", "Application")
        put("settings.cal.failed", "The printer did not save the shift: {0}")
        put("settings.cal.local", "The shift is kept on this device.")
        put("settings.cal.printer", "The shift is kept in the printer {0} – every device prints with it.")
        put("settings.cal.saving", "Saving in the printer…")
        put("settings.darkness", "Print darkness")
        // The darkness scale from −5 to +5, with 0 as standard, is stated only here. The minus
        // sign is the Unicode minus, not a hyphen.
        put("settings.darkness.hint", "−5 lighter · 0 standard · +5 darker (greys and photos; solid black text is already as dark as it gets)")
        put("settings.fullbleed", "Borderless pages (photos): shrink to fit inside an even margin")
        put("settings.fullbleed.margin", "Margin for borderless pages (mm)")
        put("settings.install", "Install printer (administrator)")
        put("settings.lang.auto", "Follow system")
        put("settings.left", "Printable area starts from left edge")
        put("settings.notify", "Notify me:")
        // settings.notify.error and settings.showonerror hold the same words under different ids,
        // so changing one does not change the other.
        put("settings.notify.error", "only when a job fails or the printer needs you")
        put("settings.notify.print", "when this device sends a print job")
        put("settings.openonprint", "Open the status screen when this device prints")
        put("settings.openonprint.note", "Android asks once for “Display over other apps” for this.")
        put("settings.openwhen", "Open this window by itself:")
        put("settings.placement", "Page position (mm)")
        put("settings.queue", "Printer in Windows")
        put("settings.queue.missing", "The printer “MTC NP2900W” is not installed in Windows yet")
        put("settings.queue.ok", "“MTC NP2900W” is installed as a Windows printer – it prints over the USB cable, Wi-Fi or MTC Cloud by itself")
        put("settings.queue.update", "Installed – update it once to merge the two printers into one, “MTC NP2900W”")
        put("settings.reset", "Restore factory settings")
        // reset.confirm lists the settings that a reset returns to factory values and says the
        // chosen printer is kept. If the reset comes to cover more or fewer settings, the list
        // here has to follow.
        put("settings.reset.confirm", "Put every print setting (position, white point, darkness, borderless photos) back to the factory values? The printer this device uses is kept.")
        put("settings.reset.done", "Factory settings restored")
        put("settings.save", "Save")
        put("settings.saved", "Saved")
        put("settings.service", "Print service")
        put("settings.service.off", "The print service is off – turn it on so apps can print to MTC NP2900W.")
        put("settings.service.on", "The MTC NP2900W print service is on – print from any app with Print or Share → Print.")
        put("settings.service.open", "Open print settings")
        put("settings.shiftx", "Shift right")
        put("settings.shifty", "Shift down")
        put("settings.showonerror", "only when a job fails or the printer needs you")
        put("settings.showonprint", "when this PC sends a print job")
        put("settings.top", "Printable area starts from top edge")
        put("settings.uninstall", "Remove printer (administrator)")
        put("settings.update", "Update printers (administrator)")
        put("settings.whitepoint", "White point (247 = default)")
        // setup.* and share.* are plain outcome texts. share.joined takes who joined, and
        // share.joined.for takes the allowed period, each as {0}.
        put("setup.done", "Setup complete. Print from any program to “MTC NP2900W”.")
        put("setup.failed", "Setup failed")
        put("setup.removed", "The printer was removed from Windows.")
        put("share.joined", "{0} is connected")
        put("share.joined.for", "It may print from outside for {0}.")
        put("share.making", "Making the code…")
        put("share.send", "Send link")
        put("share.taken.back", "The QR code was closed: it no longer works.")
        put("share.waiting", "Waiting for the other device…")
        put("signal.bad", "Very weak")
        put("signal.fair", "Fair")
        put("signal.good", "Good")
        put("signal.weak", "Weak")
        // spec.* labels the printer detail rows. The uptime forms take days and hours, hours and
        // minutes, or minutes alone, so 1 and 4 in uptime.dh read "1 d 4 h". pages.fmt is nothing
        // but {0}, so the value passes through unchanged.
        put("spec.channel", "Channel")
        put("spec.cloud", "Connection")
        put("spec.cloud.kind", "Connection type")
        put("spec.cloud.left", "Time left")
        put("spec.cloud.state", "Status")
        put("spec.dnet", "Printer’s Wi-Fi")
        put("spec.engine", "Engine")
        put("spec.host", "Hostname")
        put("spec.ip", "IP address")
        put("spec.link.direct", "Wi-Fi Direct")
        put("spec.link.lan", "LAN")
        put("spec.link.remote", "From outside · MTC Cloud")
        put("spec.model", "Model")
        put("spec.pages", "Pages printed")
        put("spec.pages.fmt", "{0}")
        put("spec.printer", "Printer")
        put("spec.serial", "Serial number")
        put("spec.signal", "Signal")
        put("spec.ssid", "Network (SSID)")
        put("spec.today", "Today’s jobs (this device)")
        put("spec.uptime", "Uptime")
        put("spec.uptime.dh", "{0} d {1} h")
        put("spec.uptime.hm", "{0} h {1} min")
        put("spec.uptime.m", "{0} min")
        put("spec.usb", "USB cable")
        put("spec.usb.cable", "Cable")
        put("spec.usb.connected", "Connected")
        put("spec.usb.name", "Printer name")
        put("spec.usb.other", "Connected to another printer ({0})")
        put("spec.viausb", "read over USB")
        put("spec.wifi", "Wi-Fi")
        // state.* describes the printer's own state. ota takes a percentage as {0}, while ota.usb
        // is the same state without one. Several of these ids have a hint.* partner with the same
        // suffix.
        put("state.door", "Cover open – close the cover")
        put("state.flip", "Turn the sheets over and put them back into the tray")
        put("state.held", "On hold – check the printer")
        put("state.jam", "Paper jam – clear the jam and close the cover")
        put("state.nomodel", "This printer model is not supported by this firmware")
        put("state.nopath", "Printer engine not responding")
        put("state.notready", "Getting ready")
        put("state.offline", "Printer not found")
        put("state.ota", "Updating firmware {0}%")
        put("state.ota.usb", "Updating firmware")
        put("state.otarestart", "Restarting after a firmware update")
        put("state.paper", "Out of paper – load paper, then press the key on the printer")
        put("state.printing", "Printing")
        put("state.ready", "Ready")
        put("state.receiving", "Receiving a document")
        put("state.resuming", "Resuming – the printer is starting up again")
        put("state.service", "Hardware fault – service required")
        put("state.toner", "Toner cartridge missing – insert the cartridge")
        put("state.tray", "Check the paper in the tray, then tap Tray OK")
        put("state.usb", "Busy with a job from the USB port")
        put("state.waiting", "Waiting for its turn")
        put("state.warmup", "Warming up")
        // status.live.* and status.job.of take the name behind the current job as {0}.
        // status.pages takes pages done and the total, so 2 and 5 give "2/5 pages", and more takes
        // how many items are not listed.
        put("status.job.of", "Job from {0}")
        put("status.live.flip", "Waiting for the sheets to be turned over – job from {0}")
        put("status.live.held", "On hold – job from {0}")
        put("status.live.notready", "Getting ready – job from {0}")
        put("status.live.printing", "Printing for {0}")
        put("status.live.waiting", "Job from {0} is waiting its turn")
        put("status.local", "Not sent yet")
        put("status.more", "+ {0} more")
        put("status.page.n", "{0} printed")
        put("status.pages", "{0}/{1} pages")
        put("status.pages.n", "{0} pages")
        put("status.pages.one", "1 page")
        put("status.queue", "Printer queue")
        put("status.queue.empty", "No jobs waiting.")
        put("status.queue.note", "Shared by every device that prints to this printer")
        put("status.update.button", "Update")
        put("status.update.note", "The Windows printer needs a one-time update: one printer, “MTC NP2900W”, that prints over the USB cable, Wi-Fi or MTC Cloud by itself.")
        put("status.you", "you")
        // switch.* and tray.* are fixed labels with no placeholders.
        put("switch.off", "Off")
        put("switch.on", "On")
        put("tray.exit", "Exit")
        put("tray.ok", "Tray OK")
        put("tray.open", "Open")
        put("tray.printfile", "Print a file…")
        put("tray.testpage.usb", "Print test sheet (USB)")
        put("tray.testpage.wifi", "Print test sheet (Wi-Fi)")
        // update.* covers app updates. required.text takes the new version as {0} and this
        // device's version as {1}, while required.text.play takes only this device's version, as
        // {0}, so the same value sits at a different index in the two texts. required.downloading
        // puts a percent sign after {0}, and update.updating puts a v before its version.
        put("update.error", "App update failed: {0}")
        put("update.installing", "Installing — the app will restart by itself...")
        put("update.required.allow", "Allow")
        put("update.required.allow.note", "Android asks once to let MTC NP2900W install its own update. Turn on “Allow from this source”, then come back here.")
        put("update.required.downloading", "Downloading the update… {0}%")
        put("update.required.failed", "The update could not be downloaded or installed. Check the internet connection and try again.")
        put("update.required.installing", "Android is asking to install the update – confirm on its screen.")
        put("update.required.job", "MTC NP2900W must be updated before it prints – open the MTC NP2900W app.")
        put("update.required.note", "Nothing was cut off: the jobs that were printing have finished. Printing works again once the app is updated.")
        put("update.required.now", "Update now")
        put("update.required.retry", "Try again")
        put("update.required.text", "MTC NP2900W version {0} is out (this device has {1}). Update to keep printing.")
        put("update.required.text.play", "A new version of MTC NP2900W is out on Google Play (this device has {0}). Update to keep printing.")
        put("update.required.title", "Update required")
        put("update.required.whatsnew", "What's new")
        put("update.retry", "Retry")
        put("update.updating", "A required app update (v{0}) is being installed automatically — please wait...")
        // usb.notconnected and wifi.notconnected hold the same words under separate ids.
        // window.autohide takes seconds as {0}, so 5 reads "Hides in 5 s".
        put("usb.inuse", "In use by another program")
        put("usb.notconnected", "Not connected")
        put("wifi.notconnected", "Not connected")
        put("window.autohide", "Hides in {0} s")
    }
}
