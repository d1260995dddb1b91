/* The native half of com.calvonex.WaitForProcessExit, built into processlist.dll.
   inTaskList returns 1 when a running process has the task name (the file name of its
   executable), 0 when none has, and -1 when the process list (/proc) can't be read.  */

#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int
running (const char *name)
{
  DIR *proc = opendir ("/proc");
  struct dirent *entry;
  int found = 0;

  if (proc == NULL)
    return -1;
  while (!found && (entry = readdir (proc)) != NULL)
    {
      char link[64], exe[PATH_MAX];
      ssize_t len;
      const char *base;

      if (!isdigit ((unsigned char) entry->d_name[0]))
        continue;
      snprintf (link, sizeof link, "/proc/%s/exe", entry->d_name);
      len = readlink (link, exe, sizeof exe - 1);
      if (len < 0)
        continue;
      exe[len] = '\0';
      base = strrchr (exe, '/');
      found = strcmp (base ? base + 1 : exe, name) == 0;
    }
  closedir (proc);
  return found;
}

JNIEXPORT jint JNICALL
Java_com_calvonex_WaitForProcessExit_inTaskList (JNIEnv *env, jclass cls, jstring taskName)
{
  const char *name = (*env)->GetStringUTFChars (env, taskName, NULL);
  int result;

  if (name == NULL)
    return -1;
  result = running (name);
  (*env)->ReleaseStringUTFChars (env, taskName, name);
  return result;
}
