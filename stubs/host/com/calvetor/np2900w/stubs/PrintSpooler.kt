/*
 * STAND-IN for the system's print framework (Android's print spooler), which Robolectric does not
 * give. It binds a print service as the system does, over the service's own binder, and hands it
 * what the system would: a printer discovery session, queued PDF jobs with their data, and cancel
 * requests. It keeps what the service tells it back: the printers it reports and each job's state.
 */
package com.calvetor.np2900w.stubs

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

class PrintSpooler(service: PrintService) : IPrintServiceClient.Stub() {
    private val binder = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
    val printers = ConcurrentHashMap<PrinterId, PrinterInfo>()
    private val jobs = ConcurrentHashMap<PrintJobId, PrintJobInfo>()
    private val files = ConcurrentHashMap<PrintJobId, File>()

    init { binder.setClient(this) }

    /** The print dialog opens: a discovery session starts. */
    fun discover() { binder.createPrinterDiscoverySession(); binder.startPrinterDiscovery(ArrayList()) }

    /** The user prints [pdf] to [printer]. */
    fun queue(printer: PrinterId, pdf: File, pages: Int): PrintJobId {
        val id = PrintJobId()
        val info = PrintJobInfo().apply {
            setId(id); setLabel(pdf.name); setPrinterId(printer); setCopies(1)
            setState(PrintJobInfo.STATE_QUEUED)
            setDocumentInfo(PrintDocumentInfo.Builder(pdf.name).setPageCount(pages).build())
        }
        jobs[id] = info; files[id] = pdf
        binder.onPrintJobQueued(PrintJobInfo(info))
        return id
    }

    /** The user cancels the job in the system's print queue. */
    fun cancel(id: PrintJobId) = binder.requestCancelPrintJob(PrintJobInfo(jobs[id]))

    fun job(id: PrintJobId): PrintJobInfo = jobs[id]!!

    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values.map { PrintJobInfo(it) }
    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]?.let { PrintJobInfo(it) }
    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean =
        jobs[id]?.apply { setState(state); setStatus(error) } != null
    override fun setPrintJobTag(id: PrintJobId, tag: String?) = false
    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) =
        FileOutputStream(fd.fileDescriptor).write(files[id]!!.readBytes())
    override fun setProgress(id: PrintJobId, progress: Float) { jobs[id]?.setProgress(progress) }
    override fun setStatus(id: PrintJobId, status: CharSequence?) { jobs[id]?.setStatus(status) }
    override fun setStatusRes(id: PrintJobId, status: Int, appPackageName: CharSequence?) {}
    override fun onPrintersAdded(list: ParceledListSlice<*>) { list.list.forEach { p -> (p as PrinterInfo).let { printers[it.id] = it } } }
    override fun onPrintersRemoved(list: ParceledListSlice<*>) { list.list.forEach { printers.remove(it) } }
    override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
}
