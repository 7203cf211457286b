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
#include <libxml/xpath.h>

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

/* Names and paths ignore a default namespace: its elements lose it */
static void plain(xmlNodePtr n)
{
    for (; n; n = n->next)
        if (n->type == XML_ELEMENT_NODE) {
            if (n->ns && !n->ns->prefix) n->ns = NULL;
            plain(n->children);
        }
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
        plain(doc->children);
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

/* The absolute path of a node, as a Java string */
static jstring path(JNIEnv *e, xmlNodePtr n)
{
    xmlChar *p = xmlGetNodePath(n);
    jstring s = (*e)->NewStringUTF(e, (char *)p);
    xmlFree(p);
    return s;
}

static void root(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "root", 0);
    xmlNodePtr r = h ? xmlDocGetRootElement(h->doc) : NULL;
    if (r) h->cur = r;
    else if (h) fail(e, "root", 0, 4);
}

static void next(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "next", 0);
    xmlNodePtr n = h ? xmlNextElementSibling(h->cur) : NULL;
    if (n) h->cur = n;
    else if (h) fail(e, "next", 0, 4);
}

static void nextSibling(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "nextSibling", 0);
    if (h && h->cur->next) h->cur = h->cur->next;
}

static jstring currentElementName(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "currentElementName", 0);
    return h ? (*e)->NewStringUTF(e, h->cur->name ? (char *)h->cur->name : "") : NULL;
}

static jstring currentPathName(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "currentPathName", 0);
    return h ? path(e, h->cur) : NULL;
}

/* ---- Lookups and values ---- */

/* The first node in document order that a name (descendant-or-self::NAME) or an XPath path gives
   from ctx, and whose text is equal where equal is set; NULL after code 4, thrown when e is set */
static xmlNodePtr find(JNIEnv *e, const char *call, xmlNodePtr ctx, const char *expr, int byName,
                       const char *equal)
{
    char *x = NULL;
    xmlNodePtr found = NULL;
    xmlXPathContextPtr c = xmlXPathNewContext(ctx->doc);
    c->node = ctx;
    if (expr && byName && asprintf(&x, "descendant-or-self::%s", expr) < 0) x = NULL;
    xmlXPathObjectPtr r = expr ? xmlXPathEvalExpression(BAD_CAST(byName ? x : expr), c) : NULL;
    for (int i = 0; r && r->nodesetval && !found && i < r->nodesetval->nodeNr; i++) {
        xmlChar *t = equal ? xmlNodeGetContent(r->nodesetval->nodeTab[i]) : NULL;
        if (!equal || (t && !strcmp((char *)t, equal))) found = r->nodesetval->nodeTab[i];
        xmlFree(t);
    }
    xmlXPathFreeObject(r);
    xmlXPathFreeContext(c);
    free(x);
    if (!found && e) fail(e, call, 0, 4);
    return found;
}

/* find from the current node of a handle (NULL after code 1), with Java strings */
static xmlNodePtr lookup(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                         jstring equal)
{
    char *x = str(e, expr), *v = str(e, equal);
    Handle *h = handle(e, self, call, 0);
    xmlNodePtr n = h ? find(e, call, h->cur, x, byName, v) : NULL;
    free(x);
    free(v);
    return n;
}

/* Text as a Java string, a whole number (else code 5) or a number (else code 6); 0 on failure */
static int convert(JNIEnv *e, const char *call, const char *text, int type, jvalue *v)
{
    char *end = (char *)text;
    if (type == S) return (v->l = (*e)->NewStringUTF(e, text)) != NULL;
    if (type == I) v->j = strtol(text, &end, 10);
    else v->d = strtod(text, &end);
    if (end != text && !end[strspn(end, " \t\r\n")]) return 1;
    fail(e, call, 0, type == I ? 5 : 6);
    return 0;
}

/* The converted text of the node that a name or path gives, or of its attribute attr */
static jvalue value(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                    jstring attr, int type)
{
    jvalue v = {0};
    char *a = str(e, attr);
    xmlNodePtr n = lookup(e, self, call, expr, byName, NULL);
    xmlChar *t = !n ? NULL : a ? xmlGetProp(n, BAD_CAST a) : xmlNodeGetContent(n);
    if (t) convert(e, call, (char *)t, type, &v);
    else if (n) fail(e, call, 0, 4);
    xmlFree(t);
    free(a);
    return v;
}

/* The text of the node that a name or path gives, split at white space, each item converted and
   appended to result */
static jobject array(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                     jobject result, int type)
{
    xmlNodePtr n = lookup(e, self, call, expr, byName, NULL);
    xmlChar *t = n ? xmlNodeGetContent(n) : NULL;
    jvalue v;
    for (char *s = (char *)t, *item; s && (item = strtok_r(s, " \t\r\n", &s));)
        if (convert(e, call, item, type, &v)) append(e, result, box(e, type, v));
        else break;
    xmlFree(t);
    return result;
}

/* The getters by element name and by path, and their array forms, for one type */
#define GETTERS(T, J, F, type) \
    static J getElementValueAs##T(JNIEnv *e, jobject s, jstring n) \
    { return value(e, s, "getElementValueAs" #T, n, 1, NULL, type).F; } \
    static J getPathValueAs##T(JNIEnv *e, jobject s, jstring n) \
    { return value(e, s, "getPathValueAs" #T, n, 0, NULL, type).F; } \
    static J getAttributeValueAs##T(JNIEnv *e, jobject s, jstring n, jstring a) \
    { return value(e, s, "getAttributeValueAs" #T, n, 1, a, type).F; } \
    static jobject getElementArrayAs##T(JNIEnv *e, jobject s, jstring n, jobject r) \
    { return array(e, s, "getElementArrayAs" #T, n, 1, r, type); } \
    static jobject getPathArrayAs##T(JNIEnv *e, jobject s, jstring n, jobject r) \
    { return array(e, s, "getPathArrayAs" #T, n, 0, r, type); }
GETTERS(String, jstring, l, S)
GETTERS(Int, jlong, j, I)
GETTERS(Real, jdouble, d, R)

static void move(JNIEnv *e, jobject self, const char *call, jstring expr, int byName)
{
    xmlNodePtr n = lookup(e, self, call, expr, byName, NULL);
    if (n) handle(e, self, NULL, -1)->cur = n;
}

static void toElement(JNIEnv *e, jobject self, jstring name) { move(e, self, "toElement", name, 1); }
static void toPath(JNIEnv *e, jobject self, jstring p) { move(e, self, "toPath", p, 0); }

static jstring findValue(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                         jstring equal)
{
    xmlNodePtr n = lookup(e, self, call, expr, byName, equal);
    return n ? path(e, n) : NULL;
}

static jstring findValueInElement(JNIEnv *e, jobject self, jstring name, jstring v)
{ return findValue(e, self, "findValueInElement", name, 1, v); }
static jstring findValueInPath(JNIEnv *e, jobject self, jstring p, jstring v)
{ return findValue(e, self, "findValueInPath", p, 0, v); }

static jobject getStringValuesFromList(JNIEnv *e, jobject self, jstring parent, jstring name,
                                       jobject result)
{
    char *x = str(e, name);
    xmlNodePtr n = lookup(e, self, "getStringValuesFromList", parent, 0, NULL);
    for (n = n && x ? n->children : NULL; n; n = n->next)
        if (n->type == XML_ELEMENT_NODE && !strcmp((char *)n->name, x)) {
            xmlChar *t = xmlNodeGetContent(n);
            append(e, result, (*e)->NewStringUTF(e, (char *)t));
            xmlFree(t);
        }
    free(x);
    return result;
}

/* ---- Building ---- */

enum { CHILD, NEXT, PREVIOUS, ATTRIBUTE, SET };

/* Adds an element or attribute name at the element that a name gives, or sets the text of the
   node at a path (SET), giving it the value of that type printed with format (none if type < 0) */
static void build(JNIEnv *e, jobject self, const char *call, int kind, jstring where, jstring name,
                  int type, jvalue v, jstring format)
{
    char *x = str(e, name), *f = str(e, format), *s = type == S ? str(e, v.l) : NULL, *t = NULL;
    xmlNodePtr at = lookup(e, self, call, where, kind != SET, NULL), n = at;
    const char *use = f && *f ? f : type == S ? "%s" : type == I ? "%ld" : "%g";
    if (at && type >= 0 && (type == S ? asprintf(&t, use, s ? s : "")
                            : type == I ? asprintf(&t, use, (long)v.j) : asprintf(&t, use, v.d)) < 0)
        t = NULL;
    if (at && kind == ATTRIBUTE) xmlSetProp(at, BAD_CAST x, BAD_CAST(t ? t : ""));
    else if (at && kind != SET) n = xmlNewDocNode(at->doc, NULL, BAD_CAST x, NULL);
    if (n && t && kind != ATTRIBUTE) {
        xmlChar *text = xmlEncodeSpecialChars(n->doc, BAD_CAST t);
        xmlNodeSetContent(n, text);
        xmlFree(text);
    }
    if (at && kind == CHILD) xmlAddChild(at, n);
    else if (at && kind == NEXT) xmlAddNextSibling(at, n);
    else if (at && kind == PREVIOUS) xmlAddPrevSibling(at, n);
    free(x), free(f), free(s), free(t);
}

static void createRoot(JNIEnv *e, jobject self, jstring name)
{
    Handle *h = handle(e, self, NULL, 1);
    char *x = str(e, name);
    if (!h->doc) h->doc = xmlNewDoc(BAD_CAST "1.0");
    xmlFreeNode(xmlDocSetRootElement(h->doc, h->cur = xmlNewDocNode(h->doc, NULL, BAD_CAST x, NULL)));
    free(x);
}

/* The plain form and the three forms with a value and a format of one call */
#define ADDERS(fn, kind) \
    static void fn(JNIEnv *e, jobject s, jstring w, jstring n) \
    { build(e, s, #fn, kind, w, n, -1, (jvalue){0}, NULL); } \
    static void fn##S(JNIEnv *e, jobject s, jstring w, jstring n, jstring v, jstring f) \
    { build(e, s, #fn, kind, w, n, S, (jvalue){.l = v}, f); } \
    static void fn##I(JNIEnv *e, jobject s, jstring w, jstring n, jlong v, jstring f) \
    { build(e, s, #fn, kind, w, n, I, (jvalue){.j = v}, f); } \
    static void fn##R(JNIEnv *e, jobject s, jstring w, jstring n, jdouble v, jstring f) \
    { build(e, s, #fn, kind, w, n, R, (jvalue){.d = v}, f); }
ADDERS(addChild, CHILD)
ADDERS(addNext, NEXT)
ADDERS(addPrevious, PREVIOUS)
ADDERS(addAttribute, ATTRIBUTE)

static void setValueS(JNIEnv *e, jobject s, jstring p, jstring v, jstring f)
{ build(e, s, "setValue", SET, p, NULL, S, (jvalue){.l = v}, f); }
static void setValueI(JNIEnv *e, jobject s, jstring p, jlong v, jstring f)
{ build(e, s, "setValue", SET, p, NULL, I, (jvalue){.j = v}, f); }
static void setValueR(JNIEnv *e, jobject s, jstring p, jdouble v, jstring f)
{ build(e, s, "setValue", SET, p, NULL, R, (jvalue){.d = v}, f); }

static void copyNode(JNIEnv *e, jobject self, jstring source, jstring target, jstring name)
{
    char *x = str(e, name);
    xmlNodePtr from = lookup(e, self, "copyNode", source, 0, NULL);
    xmlNodePtr to = from ? lookup(e, self, "copyNode", target, 0, NULL) : NULL;
    xmlNodePtr copy = to ? xmlDocCopyNode(from, to->doc, 1) : NULL;
    if (copy && x && *x) xmlNodeSetName(copy, BAD_CAST x);
    if (copy) xmlAddChild(to, copy);
    free(x);
}

static void removeNode(JNIEnv *e, jobject self, jstring p)
{
    xmlNodePtr n = lookup(e, self, "removeNode", p, 0, NULL);
    if (!n) return;
    Handle *h = handle(e, self, NULL, -1);
    for (xmlNodePtr c = h->cur; c; c = c->parent)
        if (c == n) h->cur = n->parent;
    xmlUnlinkNode(n);
    xmlFreeNode(n);
}

/* ---- Registration ---- */

static JNINativeMethod xmlFileMethods[] = {
    {"finalize", "()V", finalize},
    {"create", "()V", create},
    {"read", "(" STR ")V", readTree},
    {"write", "()V", writeTree},
    {"write", "(" STR ")V", save},
    {"clean", "()V", clean},
    {"root", "()V", root},
    {"next", "()V", next},
    {"nextSibling", "()V", nextSibling},
    {"toElement", "(" STR ")V", toElement},
    {"toPath", "(" STR ")V", toPath},
    {"currentElementName", "()" STR, currentElementName},
    {"currentPathName", "()" STR, currentPathName},
#define TYPED_GETTERS(T, J) \
    {"getElementValueAs" #T, "(" STR ")" J, getElementValueAs##T}, \
    {"getPathValueAs" #T, "(" STR ")" J, getPathValueAs##T}, \
    {"getAttributeValueAs" #T, "(" STR STR ")" J, getAttributeValueAs##T}, \
    {"getElementArrayAs" #T, "(" STR VEC ")" VEC, getElementArrayAs##T}, \
    {"getPathArrayAs" #T, "(" STR VEC ")" VEC, getPathArrayAs##T},
    TYPED_GETTERS(String, STR)
    TYPED_GETTERS(Int, "J")
    TYPED_GETTERS(Real, "D")
    {"findValueInElement", "(" STR STR ")" STR, findValueInElement},
    {"findValueInPath", "(" STR STR ")" STR, findValueInPath},
    {"getStringValuesFromList", "(" STR STR VEC ")" VEC, getStringValuesFromList},
    {"createRoot", "(" STR ")V", createRoot},
#define TYPED_ADDERS(fn) \
    {#fn, "(" STR STR ")V", fn}, \
    {#fn, "(" STR STR STR STR ")V", fn##S}, \
    {#fn, "(" STR STR "J" STR ")V", fn##I}, \
    {#fn, "(" STR STR "D" STR ")V", fn##R},
    TYPED_ADDERS(addChild)
    TYPED_ADDERS(addNext)
    TYPED_ADDERS(addPrevious)
    TYPED_ADDERS(addAttribute)
    {"setValue", "(" STR STR STR ")V", setValueS},
    {"setValue", "(" STR "J" STR ")V", setValueI},
    {"setValue", "(" STR "D" STR ")V", setValueR},
    {"copyNode", "(" STR STR STR ")V", copyNode},
    {"removeNode", "(" STR ")V", removeNode},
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
