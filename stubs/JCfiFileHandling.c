/* Stand-in for the native library JCfiFileHandling, written for this project on libxml2: it is
 * not the original library. It implements the natives of DORSAZA.XmlFile and
 * DORSAZA.FileHandlingError as the project's notes on the native library fix them. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/parser.h>
#include <libxml/tree.h>

#define STR "Ljava/lang/String;"
#define VEC "Ljava/util/Vector;"

/* The native handle kept in XmlFile.id */
typedef struct { xmlDocPtr doc; xmlNodePtr cur; char *schema; int check; } Handle;

/* Kinds of value: string, whole number, number */
enum { S, I, R };

static jfieldID idField, nameField;

static const char *messages[] = {"unknown error", "no XML tree in this object",
    "cannot read or parse the file", "cannot write the file", "no node matches the name or path",
    "the value is not an integer", "the value is not a real number",
    "the file does not conform to the expected schema", "unknown satellite",
    "the file name is not in the form MM_CCCC_TTTTTTTTTT_instance"};

/* Throws FileHandlingError for the Java method call with one error code */
static void fail(JNIEnv *e, const char *call, long original, long code)
{
    jclass c = (*e)->FindClass(e, "DORSAZA/FileHandlingError");
    jlongArray codes = (*e)->NewLongArray(e, 1);
    jlong first = code;
    (*e)->SetLongArrayRegion(e, codes, 0, 1, &first);
    (*e)->Throw(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(" STR "J[J)V"),
                                   (*e)->NewStringUTF(e, call), (jlong)original, codes));
}

/* The libxml2 error number of the last failure, 0 if there is none */
static long lastError(void)
{
    xmlErrorPtr x = xmlGetLastError();
    return x ? x->code : 0;
}

/* libxml2 reports its errors through the codes, not on the console */
static void quiet(void *data, xmlErrorPtr error) {}

/* The object's handle, made when make is 1, as it is when make is -1; else NULL when there is
   no tree, after code 1 when call is set */
static Handle *handle(JNIEnv *e, jobject self, const char *call, int make)
{
    jlong id = (*e)->GetLongField(e, self, idField);
    Handle *h = id > 0 ? (Handle *)(intptr_t)id : NULL;
    if (!h && make > 0) {
        h = calloc(1, sizeof *h);
        h->check = 1;
        (*e)->SetLongField(e, self, idField, (jlong)(intptr_t)h);
    }
    if (make || (h && h->doc)) return h;
    if (call) fail(e, call, 0, 1);
    return NULL;
}

/* A copy of a Java string, NULL for null; the caller frees it */
static char *str(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *utf = (*e)->GetStringUTFChars(e, s, NULL);
    char *copy = strdup(utf);
    (*e)->ReleaseStringUTFChars(e, s, utf);
    return copy;
}

/* Appends item to the Vector result and returns result */
static jobject append(JNIEnv *e, jobject result, jobject item)
{
    jclass v = (*e)->GetObjectClass(e, result);
    (*e)->CallBooleanMethod(e, result, (*e)->GetMethodID(e, v, "add", "(Ljava/lang/Object;)Z"), item);
    (*e)->DeleteLocalRef(e, item);
    return result;
}

/* A value as a Java object: the string itself, a Long or a Double */
static jobject box(JNIEnv *e, int type, jvalue v)
{
    if (type == S) return v.l;
    jclass c = (*e)->FindClass(e, type == I ? "java/lang/Long" : "java/lang/Double");
    return (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf",
        type == I ? "(J)Ljava/lang/Long;" : "(D)Ljava/lang/Double;"), &v);
}

/* FileHandlingError.getCodes and getMsg: each code of errorArray, or its message */
static jobject codes(JNIEnv *e, jobject self, jobject result, int message)
{
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, self), "errorArray", "[J");
    jlongArray array = (*e)->GetObjectField(e, self, f);
    jsize n = array ? (*e)->GetArrayLength(e, array) : 0;
    for (jsize i = 0; i < n; i++) {
        jvalue code;
        (*e)->GetLongArrayRegion(e, array, i, 1, &code.j);
        append(e, result, !message ? box(e, I, code) : (*e)->NewStringUTF(e,
            messages[code.j > 0 && code.j < sizeof messages / sizeof *messages ? code.j : 0]));
    }
    return result;
}

static jobject getCodes(JNIEnv *e, jobject self, jobject result) { return codes(e, self, result, 0); }
static jobject getMsg(JNIEnv *e, jobject self, jobject result) { return codes(e, self, result, 1); }

/* ---- Trees and the current node ---- */

static void finalize(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, NULL, -1);
    if (!h) return;
    xmlFreeDoc(h->doc);
    free(h->schema);
    free(h);
    (*e)->SetLongField(e, self, idField, 0);
}

static void create(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, NULL, 1);
    xmlFreeDoc(h->doc);
    h->cur = (xmlNodePtr)(h->doc = xmlNewDoc(BAD_CAST "1.0"));
}

static void readTree(JNIEnv *e, jobject self, jstring name)
{
    Handle *h = handle(e, self, NULL, 1);
    char *file = str(e, name);
    xmlResetLastError();
    xmlDocPtr doc = file ? xmlReadFile(file, NULL, XML_PARSE_NOBLANKS) : NULL;
    if (!doc) fail(e, "read", lastError(), 2);
    else {
        xmlFreeDoc(h->doc);
        h->doc = doc;
        h->cur = xmlDocGetRootElement(doc);
        (*e)->SetObjectField(e, self, nameField, name);
    }
    free(file);
}

static void save(JNIEnv *e, jobject self, jstring name)
{
    Handle *h = handle(e, self, "write", 0);
    if (!h) return;
    char *file = str(e, name);
    xmlResetLastError();
    if (!file || xmlSaveFormatFileEnc(file, h->doc, "UTF-8", 1) < 0) fail(e, "write", lastError(), 3);
    else (*e)->SetObjectField(e, self, nameField, name);
    free(file);
}

static void writeTree(JNIEnv *e, jobject self) { save(e, self, (*e)->GetObjectField(e, self, nameField)); }

static void clean(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "clean", 0);
    if (!h) return;
    for (xmlNodePtr n; (n = h->doc->children); xmlFreeNode(n)) xmlUnlinkNode(n);
    h->cur = (xmlNodePtr)h->doc;
}

/* ---- Registration ---- */

static JNINativeMethod xmlFileMethods[] = {
    {"finalize", "()V", finalize},
    {"create", "()V", create},
    {"read", "(" STR ")V", readTree},
    {"write", "()V", writeTree},
    {"write", "(" STR ")V", save},
    {"clean", "()V", clean},
};

static JNINativeMethod errorMethods[] = {
    {"getCodes", "(" VEC ")" VEC, getCodes},
    {"getMsg", "(" VEC ")" VEC, getMsg},
};

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass x = (*e)->FindClass(e, "DORSAZA/XmlFile"), f = (*e)->FindClass(e, "DORSAZA/FileHandlingError");
    idField = (*e)->GetFieldID(e, x, "id", "J");
    nameField = (*e)->GetFieldID(e, x, "fileName", STR);
    xmlThrDefSetStructuredErrorFunc(NULL, quiet);
    xmlSetStructuredErrorFunc(NULL, quiet);
    if ((*e)->RegisterNatives(e, x, xmlFileMethods, sizeof xmlFileMethods / sizeof *xmlFileMethods)
        || (*e)->RegisterNatives(e, f, errorMethods, sizeof errorMethods / sizeof *errorMethods))
        return JNI_ERR;
    return JNI_VERSION_1_8;
}
