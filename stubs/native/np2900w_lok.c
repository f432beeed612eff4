/*
 * STAND-IN for libnp2900w_lok.so, the native half of office/LoMacro: on the phone it runs a Basic
 * macro inside the LibreOffice instance that LibreOfficeKit holds. LibreOffice is not rebuilt
 * here: this hands the macro to Debian's LibreOffice, `soffice --headless <macro url>`, started on
 * the profile that the handle of the stand-in LibreOfficeKit names (stubs/main/org/libreoffice/kit),
 * and answers 1 when LibreOffice ran it to its end. Built by pom.xml (gcc) into <build>/native.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_calvetor_np2900w_office_LoMacro_runNative(JNIEnv *env, jclass cls, jobject handle, jstring url) {
    const char *profile = (*env)->GetDirectBufferAddress(env, handle);
    if (profile == NULL) return 0;
    char install[4096];
    snprintf(install, sizeof install, "-env:UserInstallation=%s", profile);
    const char *macro = (*env)->GetStringUTFChars(env, url, NULL);
    char *argv[] = { "soffice", "--headless", "--norestore", install, (char *) macro, NULL };
    pid_t pid;
    int status = 0, ran = posix_spawnp(&pid, "soffice", NULL, NULL, argv, environ) == 0 && waitpid(pid, &status, 0) == pid;
    (*env)->ReleaseStringUTFChars(env, url, macro);
    return ran && WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 1 : 0;
}
