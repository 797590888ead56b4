/*
 * Native part of the sink: the UIBC connection to the source, used by WfdsinkemuSurfaceView.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static int uibc_fd = -1;

JNIEXPORT void JNICALL Java_com_galvimex_wfdsinkemu_WfdsinkemuSurfaceView_JniUibcClose(JNIEnv *env, jobject obj)
{
	if (uibc_fd >= 0) close(uibc_fd);
	uibc_fd = -1;
}

/* Connects to the source's UIBC port; 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_galvimex_wfdsinkemu_WfdsinkemuSurfaceView_JniUibcOpen(JNIEnv *env, jobject obj, jstring ip, jint port)
{
	struct sockaddr_in addr;
	const char *str = (*env)->GetStringUTFChars(env, ip, NULL);
	int ok;

	Java_com_galvimex_wfdsinkemu_WfdsinkemuSurfaceView_JniUibcClose(env, obj);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	ok = inet_pton(AF_INET, str, &addr.sin_addr);
	(*env)->ReleaseStringUTFChars(env, ip, str);
	if (ok != 1) return -1;
	uibc_fd = socket(AF_INET, SOCK_STREAM, 0);
	if (uibc_fd >= 0 && connect(uibc_fd, (struct sockaddr *)&addr, sizeof(addr)) == 0) return 0;
	Java_com_galvimex_wfdsinkemu_WfdsinkemuSurfaceView_JniUibcClose(env, obj);
	return -1;
}

/* Writes length bytes of buffer to the UIBC connection; what was written, or -1 without one. */
JNIEXPORT jint JNICALL Java_com_galvimex_wfdsinkemu_WfdsinkemuSurfaceView_JniUibcSend(JNIEnv *env, jobject obj, jbyteArray buffer, jint length)
{
	jbyte *buf;
	int n;

	if (uibc_fd < 0) return -1;
	buf = (*env)->GetByteArrayElements(env, buffer, NULL);
	n = send(uibc_fd, buf, length, MSG_NOSIGNAL);
	(*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
	return n;
}
