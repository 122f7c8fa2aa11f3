/* libapp: the native side of Native.killTor() */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* ends every process of this user whose name is "tor", found through /proc */
JNIEXPORT void JNICALL
Java_proxy_secure_privacy_web_browser_unblock_Native_killTor(JNIEnv *env, jclass cls)
{
	DIR *proc = opendir("/proc");
	struct dirent *entry;

	if (proc == NULL)
		return;
	while ((entry = readdir(proc)) != NULL) {
		char path[300], name[64];
		struct stat st;
		FILE *comm;

		if (!isdigit((unsigned char) entry->d_name[0]))
			continue;
		snprintf(path, sizeof path, "/proc/%s", entry->d_name);
		if (stat(path, &st) != 0 || st.st_uid != getuid())
			continue;
		snprintf(path, sizeof path, "/proc/%s/comm", entry->d_name);
		comm = fopen(path, "r");
		if (comm == NULL)
			continue;
		if (fgets(name, sizeof name, comm) != NULL) {
			name[strcspn(name, "\n")] = '\0';
			if (strcmp(name, "tor") == 0)
				kill((pid_t) atoi(entry->d_name), SIGKILL);
		}
		fclose(comm);
	}
	closedir(proc);
}
