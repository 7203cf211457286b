/* Stand-in for the native library JCfiFileHandling, on libxml2: not the original library. It
 * implements the natives of DORSAZA.XmlFile and DORSAZA.FileHandlingError. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/parser.h>
#include <libxml/xpath.h>
#include <libxml/xmlschemas.h>

#define STR "Ljava/lang/String;"
#define VEC "Ljava/util/Vector;"
/* Calls the JNI function f of the environment e */
#define JNI(f, ...) (*e)->f(e, __VA_ARGS__)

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
    jclass c = JNI(FindClass, "DORSAZA/FileHandlingError");
    jlongArray codes = JNI(NewLongArray, 1);
    JNI(SetLongArrayRegion, codes, 0, 1, (jlong[]){code});
    JNI(Throw, JNI(NewObject, c, JNI(GetMethodID, c, "<init>", "(" STR "J[J)V"), JNI(NewStringUTF, call),
        (jlong)original, codes));
}

/* The libxml2 error number of the last failure, 0 if there is none */
static long lastError(void)
{
    xmlErrorPtr x = xmlGetLastError();
    return x ? x->code : 0;
}

/* The object's handle: made if make is 1, as it is if make is -1; else NULL where there is no
   tree, after code 1 if call is set */
static Handle *handle(JNIEnv *e, jobject self, const char *call, int make)
{
    jlong id = JNI(GetLongField, self, idField);
    Handle *h = id > 0 ? (Handle *)(intptr_t)id : NULL;
    if (!h && make > 0) {
        h = calloc(1, sizeof *h);
        h->check = 1;
        JNI(SetLongField, self, idField, (jlong)(intptr_t)h);
    }
    if (make || (h && h->doc)) return h;
    if (call) fail(e, call, 0, 1);
    return NULL;
}

/* A copy of a Java string, NULL for null; the caller frees it */
static char *str(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *utf = JNI(GetStringUTFChars, s, NULL);
    char *copy = strdup(utf);
    JNI(ReleaseStringUTFChars, s, utf);
    return copy;
}

/* A text of libxml2 as a Java string (NULL for NULL), freed */
static jstring text(JNIEnv *e, xmlChar *t)
{
    jstring s = t ? JNI(NewStringUTF, (char *)t) : NULL;
    xmlFree(t);
    return s;
}

/* Appends item to the Vector result */
static void append(JNIEnv *e, jobject result, jobject item)
{
    jclass v = JNI(GetObjectClass, result);
    JNI(CallBooleanMethod, result, JNI(GetMethodID, v, "add", "(Ljava/lang/Object;)Z"), item);
}

/* A value as a Java object: the string itself, a Long or a Double */
static jobject box(JNIEnv *e, int type, jvalue v)
{
    if (type == S) return v.l;
    jclass c = JNI(FindClass, type == I ? "java/lang/Long" : "java/lang/Double");
    return JNI(CallStaticObjectMethodA, c, JNI(GetStaticMethodID, c, "valueOf",
        type == I ? "(J)Ljava/lang/Long;" : "(D)Ljava/lang/Double;"), &v);
}

/* FileHandlingError.getCodes and getMsg: each code of errorArray, or its message */
static jobject codes(JNIEnv *e, jobject self, jobject result, int message)
{
    jfieldID f = JNI(GetFieldID, JNI(GetObjectClass, self), "errorArray", "[J");
    jlongArray array = JNI(GetObjectField, self, f);
    jvalue code;
    for (jsize i = 0; i < JNI(GetArrayLength, array); i++) {
        JNI(GetLongArrayRegion, array, i, 1, &code.j);
        append(e, result, !message ? box(e, I, code) : JNI(NewStringUTF,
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
}

/* A new empty tree where there is none, or always */
static Handle *tree(JNIEnv *e, jobject self, int always)
{
    Handle *h = handle(e, self, NULL, 1);
    if (h->doc && !always) return h;
    xmlFreeDoc(h->doc);
    h->cur = (xmlNodePtr)(h->doc = xmlNewDoc(BAD_CAST "1.0"));
    return h;
}

static void create(JNIEnv *e, jobject self) { tree(e, self, 1); }

/* Names and paths ignore a default namespace: its elements lose it */
static void plain(xmlNodePtr n)
{
    for (; n; n = n->next)
        if (n->type == XML_ELEMENT_NODE) {
            if (n->ns && !n->ns->prefix) n->ns = NULL;
            plain(n->children);
        }
}

/* Whether doc conforms to the XSD file schema */
static int conforms(xmlDocPtr doc, const char *schema)
{
    xmlSchemaParserCtxtPtr p = xmlSchemaNewParserCtxt(schema);
    xmlSchemaPtr s = xmlSchemaParse(p);
    xmlSchemaValidCtxtPtr v = s ? xmlSchemaNewValidCtxt(s) : NULL;
    int ok = v && !xmlSchemaValidateDoc(v, doc);
    xmlSchemaFreeValidCtxt(v);
    xmlSchemaFree(s);
    xmlSchemaFreeParserCtxt(p);
    return ok;
}

static void readTree(JNIEnv *e, jobject self, jstring name)
{
    Handle *h = handle(e, self, NULL, 1);
    char *file = str(e, name);
    xmlResetLastError();
    xmlDocPtr doc = file ? xmlReadFile(file, NULL, XML_PARSE_NOBLANKS) : NULL;
    if (!doc) fail(e, "read", lastError(), 2);
    else if (h->schema && h->check && !conforms(doc, h->schema)) {
        fail(e, "read", lastError(), 7);
        xmlFreeDoc(doc);
    } else {
        xmlFreeDoc(h->doc);
        plain((h->doc = doc)->children);
        h->cur = xmlDocGetRootElement(doc);
        JNI(SetObjectField, self, nameField, name);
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
    else JNI(SetObjectField, self, nameField, name);
    free(file);
}

static void writeTree(JNIEnv *e, jobject self) { save(e, self, JNI(GetObjectField, self, nameField)); }

static void clean(JNIEnv *e, jobject self)
{
    Handle *h = handle(e, self, "clean", 0);
    if (!h) return;
    for (xmlNodePtr n; (n = h->doc->children); xmlFreeNode(n)) xmlUnlinkNode(n);
    h->cur = (xmlNodePtr)h->doc;
}

/* The current node, NULL after code 1 */
static xmlNodePtr current(JNIEnv *e, jobject self, const char *call)
{
    Handle *h = handle(e, self, call, 0);
    return h ? h->cur : NULL;
}

/* Makes n the current node; where there is none, code 4 unless a failure is pending */
static void go(JNIEnv *e, jobject self, const char *call, xmlNodePtr n)
{
    if (n) handle(e, self, NULL, -1)->cur = n;
    else if (!(*e)->ExceptionCheck(e)) fail(e, call, 0, 4);
}

static void root(JNIEnv *e, jobject self)
{
    xmlNodePtr c = current(e, self, "root");
    go(e, self, "root", c ? xmlDocGetRootElement(c->doc) : NULL);
}

static void next(JNIEnv *e, jobject self)
{
    xmlNodePtr c = current(e, self, "next");
    go(e, self, "next", c ? xmlNextElementSibling(c) : NULL);
}

static void nextSibling(JNIEnv *e, jobject self)
{
    xmlNodePtr c = current(e, self, "nextSibling");
    if (c && c->next) go(e, self, NULL, c->next);
}

static jstring currentElementName(JNIEnv *e, jobject self)
{
    xmlNodePtr c = current(e, self, "currentElementName");
    return c ? JNI(NewStringUTF, c->name ? (char *)c->name : "") : NULL;
}

/* The absolute path of a node, NULL for NULL */
static jstring path(JNIEnv *e, xmlNodePtr n) { return n ? text(e, xmlGetNodePath(n)) : NULL; }

static jstring currentPathName(JNIEnv *e, jobject self)
{
    return path(e, current(e, self, "currentPathName"));
}

/* ---- Lookups and values ---- */

/* The first node in document order that a name (descendant-or-self::NAME) or a path gives from
   ctx, with the text equal where equal is set; NULL after code 4, thrown if e is set */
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

/* find from the current node, with Java strings; NULL after code 1 */
static xmlNodePtr lookup(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                         jstring equal)
{
    char *x = str(e, expr), *v = str(e, equal);
    xmlNodePtr c = current(e, self, call), n = c ? find(e, call, c, x, byName, v) : NULL;
    free(x);
    free(v);
    return n;
}

/* Text as a Java string, a whole number (else code 5) or a number (else code 6); 0 on failure */
static int convert(JNIEnv *e, const char *call, const char *text, int type, jvalue *v)
{
    char *end = (char *)text;
    if (type == S) return (v->l = JNI(NewStringUTF, text)) != NULL;
    if (type == I) v->j = strtol(text, &end, 10);
    else v->d = strtod(text, &end);
    if (end != text && !end[strspn(end, " \t\r\n")]) return 1;
    fail(e, call, 0, type == I ? 5 : 6);
    return 0;
}

/* The converted text of the node that a name or path gives, or of its attribute attr; with a
   result, each item of the text between white space, converted and appended to result */
static jvalue value(JNIEnv *e, jobject self, const char *call, jstring expr, int byName,
                    jstring attr, int type, jobject result)
{
    jvalue v = {.l = result}, item;
    char *a = str(e, attr), *s, *word;
    xmlNodePtr n = lookup(e, self, call, expr, byName, NULL);
    xmlChar *t = !n ? NULL : a ? xmlGetProp(n, BAD_CAST a) : xmlNodeGetContent(n);
    if (n && !t) fail(e, call, 0, 4);
    if (t && !result) convert(e, call, (char *)t, type, &v);
    for (s = result ? (char *)t : NULL; s && (word = strtok_r(s, " \t\r\n", &s));)
        if (convert(e, call, word, type, &item)) append(e, result, box(e, type, item));
        else break;
    xmlFree(t);
    free(a);
    return v;
}

/* The getters by element name and by path, and their array forms, for one type */
#define GETTERS(T, J, F, type) \
    static J getElementValueAs##T(JNIEnv *e, jobject s, jstring n) \
    { return value(e, s, __func__, n, 1, NULL, type, NULL).F; } \
    static J getPathValueAs##T(JNIEnv *e, jobject s, jstring n) \
    { return value(e, s, __func__, n, 0, NULL, type, NULL).F; } \
    static J getAttributeValueAs##T(JNIEnv *e, jobject s, jstring n, jstring a) \
    { return value(e, s, __func__, n, 1, a, type, NULL).F; } \
    static jobject getElementArrayAs##T(JNIEnv *e, jobject s, jstring n, jobject r) \
    { return value(e, s, __func__, n, 1, NULL, type, r).l; } \
    static jobject getPathArrayAs##T(JNIEnv *e, jobject s, jstring n, jobject r) \
    { return value(e, s, __func__, n, 0, NULL, type, r).l; }
GETTERS(String, jstring, l, S)
GETTERS(Int, jlong, j, I)
GETTERS(Real, jdouble, d, R)

static void toElement(JNIEnv *e, jobject s, jstring n)
{ go(e, s, "toElement", lookup(e, s, "toElement", n, 1, NULL)); }
static void toPath(JNIEnv *e, jobject s, jstring p)
{ go(e, s, "toPath", lookup(e, s, "toPath", p, 0, NULL)); }
static jstring findValueInElement(JNIEnv *e, jobject s, jstring n, jstring v)
{ return path(e, lookup(e, s, "findValueInElement", n, 1, v)); }
static jstring findValueInPath(JNIEnv *e, jobject s, jstring p, jstring v)
{ return path(e, lookup(e, s, "findValueInPath", p, 0, v)); }

static jobject getStringValuesFromList(JNIEnv *e, jobject self, jstring parent, jstring name,
                                       jobject result)
{
    char *x = str(e, name);
    xmlNodePtr n = lookup(e, self, "getStringValuesFromList", parent, 0, NULL);
    for (n = n && x ? n->children : NULL; n; n = n->next)
        if (n->type == XML_ELEMENT_NODE && !strcmp((char *)n->name, x))
            append(e, result, text(e, xmlNodeGetContent(n)));
    free(x);
    return result;
}

/* ---- Building ---- */

enum { CHILD, NEXT, PREVIOUS, ATTRIBUTE, SET };

/* Removes a node and all below it; a current node inside moves to the node's parent */
static void drop(Handle *h, xmlNodePtr n)
{
    for (xmlNodePtr c = h->cur; c; c = c->parent)
        if (c == n) h->cur = n->parent;
    xmlUnlinkNode(n);
    xmlFreeNode(n);
}

/* Replaces all below an element or attribute (through drop) with the text t, taken as it is */
static void setText(Handle *h, xmlNodePtr n, const char *t)
{
    xmlChar *text = xmlEncodeSpecialChars(n->doc, BAD_CAST t);
    while (n->children) drop(h, n->children);
    xmlNodeSetContent(n, text);
    xmlFree(text);
}

/* Adds the element or attribute name at the element that a name gives, or sets the text of the
   node at a path (SET), with the value of that type printed by format (no value if type < 0) */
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
    if (n && t && kind != ATTRIBUTE) setText(handle(e, self, NULL, -1), n, t);
    if (at && kind == CHILD) xmlAddChild(at, n);
    else if (at && kind == NEXT) xmlAddNextSibling(at, n);
    else if (at && kind == PREVIOUS) xmlAddPrevSibling(at, n);
    free(x), free(f), free(s), free(t);
}

static void createRoot(JNIEnv *e, jobject self, jstring name)
{
    Handle *h = tree(e, self, 0);
    char *x = str(e, name);
    xmlFreeNode(xmlDocSetRootElement(h->doc, h->cur = xmlNewDocNode(h->doc, NULL, BAD_CAST x, NULL)));
    free(x);
}

/* The three forms of a call with a value and a format, after the parameters given */
#define TYPED(fn, kind, name, ...) \
    static void fn##S(JNIEnv *e, jobject s, __VA_ARGS__, jstring v, jstring f) \
    { build(e, s, #fn, kind, w, name, S, (jvalue){.l = v}, f); } \
    static void fn##I(JNIEnv *e, jobject s, __VA_ARGS__, jlong v, jstring f) \
    { build(e, s, #fn, kind, w, name, I, (jvalue){.j = v}, f); } \
    static void fn##R(JNIEnv *e, jobject s, __VA_ARGS__, jdouble v, jstring f) \
    { build(e, s, #fn, kind, w, name, R, (jvalue){.d = v}, f); }
/* The plain form of an adding call and its three forms with a value */
#define ADDERS(fn, kind) \
    static void fn(JNIEnv *e, jobject s, jstring w, jstring n) \
    { build(e, s, #fn, kind, w, n, -1, (jvalue){0}, NULL); } \
    TYPED(fn, kind, n, jstring w, jstring n)
ADDERS(addChild, CHILD)
ADDERS(addNext, NEXT)
ADDERS(addPrevious, PREVIOUS)
ADDERS(addAttribute, ATTRIBUTE)
TYPED(setValue, SET, NULL, jstring w)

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
    if (n) drop(handle(e, self, NULL, -1), n);
}

/* ---- Fixed header and file names ---- */

#define XSI BAD_CAST "http://www.w3.org/2001/XMLSchema-instance"
#define HEADER "Earth_Explorer_Header"

/* The header items in order (element, its group, the FixedHeader field), then the schema */
static const char *items[14][3] = {{"File_Name", 0, "fileName"},
    {"File_Description", 0, "fileDescription"}, {"Notes", 0, "notes"}, {"Mission", 0, "mission"},
    {"File_Class", 0, "fileClass"}, {"File_Type", 0, "fileType"},
    {"Validity_Start", "Validity_Period", "valStartDate"},
    {"Validity_Stop", "Validity_Period", "valStopDate"}, {"File_Version", 0, "version"},
    {"System", "Source", "system"}, {"Creator", "Source", "creator"},
    {"Creator_Version", "Source", "creatorVersion"}, {"Creation_Date", "Source", "creationDate"},
    {0, 0, "schema"}};

static const struct { long id; const char *name, *code; } satellites[] = {{11, "ERS-1", "E1"},
    {12, "ERS-2", "E2"}, {21, "Envisat", "EN"}, {31, "Metop-1", "M01"}, {32, "Metop-2", "M02"},
    {33, "Metop-3", "M03"}, {41, "CryoSat", "CS"}, {51, "ADM", "AE"}, {61, "GOCE", "GO"},
    {71, "SMOS", "SM"}, {81, "TerraSAR-X", "TSX"}, {91, "EarthCARE", "ECA"}, {101, "Swarm-A", "SWA"},
    {102, "Swarm-B", "SWB"}, {103, "Swarm-C", "SWC"}, {110, "Sentinel-1A", "S1A"},
    {111, "Sentinel-1B", "S1B"}, {112, "Sentinel-2", "S2"}, {113, "Sentinel-3", "S3"},
    {120, "SEOSat", "SEO"}, {125, "Sentinel-1C", "S1C"}, {126, "Sentinel-2A", "S2A"},
    {127, "Sentinel-2B", "S2B"}, {128, "Sentinel-2C", "S2C"}, {129, "Sentinel-3A", "S3A"},
    {130, "Sentinel-3B", "S3B"}, {131, "Sentinel-3C", "S3C"}, {301, "MTG", "MTG"}};

/* The index of the satellite of a mission code, or of an id where code is NULL; -1 if none */
static int satellite(jlong id, const char *code)
{
    for (int i = 0; i < sizeof satellites / sizeof *satellites; i++)
        if (code ? !strcmp(code, satellites[i].code) : id == satellites[i].id) return i;
    return -1;
}

/* File_Version's text: four digits, none for 0 */
static char *version(jlong v)
{
    char *t = NULL;
    return v && asprintf(&t, "%04ld", (long)v) >= 0 ? t : NULL;
}

/* A file name without its directory part */
static char *plainName(char *name)
{
    for (char *c = name; c && *c; c++)
        if (*c == '/' || *c == '\\') name = c + 1;
    return name;
}

static xmlNodePtr first(xmlNodePtr parent, xmlNodePtr n)
{
    return parent->children ? xmlAddPrevSibling(parent->children, n) : xmlAddChild(parent, n);
}

/* The tree's header items and schema (NULL where absent) into v; its format: HDR (1) or EEF (0) */
static long stored(Handle *h, char **v)
{
    xmlNodePtr root = xmlDocGetRootElement(h->doc), n;
    xmlNodePtr fixed = root ? find(NULL, NULL, root, "Fixed_Header", 1, NULL) : NULL;
    for (int i = 0; i < 13; i++)
        v[i] = fixed && (n = find(NULL, NULL, fixed, items[i][0], 1, NULL)) ? (char *)xmlNodeGetContent(n) : NULL;
    v[13] = root ? (char *)xmlGetNsProp(root, BAD_CAST "schemaLocation", XSI) : NULL;
    return root && !strcmp((char *)root->name, HEADER);
}

/* Writes a new Fixed_Header from the items and the schema in v, making the root of that format
   where there is none; frees v */
static void header(Handle *h, char **v, long format)
{
    xmlNodePtr root = xmlDocGetRootElement(h->doc), top, old, fixed, at;
    if (!root)
        xmlDocSetRootElement(h->doc, root = xmlNewDocNode(h->doc, NULL,
                             BAD_CAST(format == 1 ? HEADER : "Earth_Explorer_File"), NULL));
    top = !strcmp((char *)root->name, HEADER) ? root : find(NULL, NULL, root, HEADER, 0, NULL);
    if (!top) top = first(root, xmlNewDocNode(h->doc, NULL, BAD_CAST HEADER, NULL));
    if ((old = find(NULL, NULL, top, "Fixed_Header", 0, NULL))) drop(h, old);
    fixed = first(top, xmlNewDocNode(h->doc, NULL, BAD_CAST "Fixed_Header", NULL));
    if (!find(NULL, NULL, top, "Variable_Header", 0, NULL))
        xmlAddNextSibling(fixed, xmlNewDocNode(h->doc, NULL, BAD_CAST "Variable_Header", NULL));
    for (int i = 0; i < 13; i++) {
        char *t = i ? v[i] : plainName(v[i]);
        if (!t || !*t) continue;
        if (!(at = fixed)->children || !items[i][1] || strcmp((char *)(at = fixed->last)->name, items[i][1]))
            at = items[i][1] ? xmlNewChild(fixed, NULL, BAD_CAST items[i][1], NULL) : fixed;
        xmlNewTextChild(at, NULL, BAD_CAST items[i][0], BAD_CAST t);
    }
    xmlNsPtr ns = xmlSearchNsByHref(h->doc, root, XSI);
    if (v[13] && *v[13] && strcmp(v[13], "_NOSCHEMA_"))
        xmlSetNsProp(root, ns ? ns : xmlNewNs(root, XSI, BAD_CAST "xsi"), BAD_CAST "schemaLocation",
                     BAD_CAST v[13]);
    else xmlRemoveProp(xmlHasNsProp(root, BAD_CAST "schemaLocation", XSI));
    for (int i = 0; i < 14; i++) free(v[i]);
}

static void createHeaderFrom(JNIEnv *e, jobject self, jobject fixedHeader)
{
    jclass c = JNI(GetObjectClass, fixedHeader);
    char *v[14];
    for (int i = 0; i < 14; i++)
        v[i] = i == 8 ? version(JNI(GetLongField, fixedHeader, JNI(GetFieldID, c, "version", "J")))
            : str(e, JNI(GetObjectField, fixedHeader, JNI(GetFieldID, c, items[i][2], STR)));
    header(tree(e, self, 0), v, JNI(GetLongField, fixedHeader, JNI(GetFieldID, c, "fileExtensionType", "J")));
}

static void createHeaderFor(JNIEnv *e, jobject self, jlong satelliteId)
{
    int s = satellite(satelliteId, NULL);
    if (s < 0) return fail(e, "createHeader", 0, 8);
    Handle *h = tree(e, self, 0);
    char *v[14];
    long format = stored(h, v);
    free(v[3]);
    v[3] = strdup(satellites[s].name);
    header(h, v, format);
}

static void setFixedHeaderItems(JNIEnv *e, jobject self, jstring schema, jstring d, jstring n,
                                jstring m, jstring fc, jstring ft, jstring start, jstring stop,
                                jlong ver, jstring sys, jstring cr, jstring cv, jstring date)
{
    jstring given[] = {NULL, d, n, m, fc, ft, start, stop, NULL, sys, cr, cv, date, schema};
    Handle *h = handle(e, self, "setFixedHeaderItems", 0);
    char *v[14];
    if (!h) return;
    long format = stored(h, v);
    for (int i = 1; i < 14; i++) {
        free(v[i]);
        v[i] = i == 8 ? version(ver) : str(e, given[i]);
    }
    header(h, v, format);
}

/* The header item element name anywhere under Fixed_Header, or Fixed_Header for no name */
static xmlNodePtr item(JNIEnv *e, jobject self, const char *call, jstring name)
{
    char *x = str(e, name);
    Handle *h = handle(e, self, call, 0);
    xmlNodePtr fixed = h ? find(e, call, (xmlNodePtr)h->doc, "Fixed_Header", 1, NULL) : NULL;
    xmlNodePtr n = fixed && x ? find(e, call, fixed, x, 1, NULL) : fixed;
    free(x);
    return n;
}

static jstring getFixedHeaderItem(JNIEnv *e, jobject self, jstring name)
{
    xmlNodePtr n = item(e, self, "getFixedHeaderItem", name);
    return text(e, n ? xmlNodeGetContent(n) : NULL);
}

static void setFixedHeaderItem(JNIEnv *e, jobject self, jstring name, jstring value)
{
    char *t = str(e, value);
    xmlNodePtr n = item(e, self, "setFixedHeaderItem", name);
    if (n) setText(handle(e, self, NULL, -1), n, t ? t : "");
    free(t);
}

static jobject getFixedHeader(JNIEnv *e, jobject self)
{
    if (!item(e, self, "getFixedHeader", NULL)) return NULL;
    char *v[14];
    long format = stored(handle(e, self, NULL, -1), v);
    jclass c = JNI(FindClass, "DORSAZA/FixedHeader");
    jobject r = JNI(NewObject, c, JNI(GetMethodID, c, "<init>", "()V"));
    for (int i = 0; i < 14; i++) {
        if (i == 8 && v[8]) JNI(SetLongField, r, JNI(GetFieldID, c, "version", "J"), atol(v[8]));
        else if (i != 8 && (v[i] || i == 13))
            JNI(SetObjectField, r, JNI(GetFieldID, c, items[i][2], STR),
                                 v[i] ? JNI(NewStringUTF, v[i]) : NULL);
        free(v[i]);
    }
    JNI(SetLongField, r, JNI(GetFieldID, c, "fileExtensionType", "J"), format);
    return r;
}

static jstring createFileName(JNIEnv *e, jobject self, jlong satelliteId, jstring fileClass,
                              jstring fileType, jstring instanceId, jlong dataFormat)
{
    static const char *extensions[] = {".EEF", ".HDR", ".DBL", "", ".EOF"};
    jstring parts[] = {fileClass, fileType, instanceId};
    int s = satellite(satelliteId, NULL);
    char *name, *p;
    size_t size;
    if (s < 0) return fail(e, "createFileName", 0, 8), NULL;
    FILE *out = open_memstream(&name, &size);
    fputs(satellites[s].code, out);
    for (int i = 0; i < 3; free(p), i++)
        if ((p = str(e, parts[i])) && *p) fprintf(out, "_%s", p);
    fputs(dataFormat >= 0 && dataFormat <= 4 ? extensions[dataFormat] : "", out);
    fclose(out);
    return text(e, BAD_CAST name);
}

static jobject getFileNameItems(JNIEnv *e, jobject self, jstring dataString)
{
    char *x = str(e, dataString), *base = plainName(x), *u = NULL, *dot;
    jobject r = NULL;
    if (base && (dot = strrchr(base, '.'))) *dot = 0;
    if (base && (u = strchr(base, '_')) && strlen(u) >= 17 && u[5] == '_' && u[16] == '_') {
        u[0] = u[5] = u[16] = 0;
        int s = satellite(0, base);
        jclass c = JNI(FindClass, "DORSAZA/FileNameItems");
        r = JNI(NewObject, c, JNI(GetMethodID, c, "<init>", "(J" STR STR STR ")V"),
                            (jlong)(s < 0 ? 0 : satellites[s].id), JNI(NewStringUTF, u + 1),
                            JNI(NewStringUTF, u + 6), JNI(NewStringUTF, u + 17));
    } else fail(e, "getFileNameItems", 0, 9);
    free(x);
    return r;
}

/* ---- Schema ---- */

static void setSchema(JNIEnv *e, jobject self, jstring schema, jboolean mode)
{
    Handle *h = handle(e, self, NULL, 1);
    free(h->schema);
    h->schema = str(e, schema);
    h->check = mode;
}

static void removeSchema(JNIEnv *e, jobject self, jboolean mode) { setSchema(e, self, NULL, mode); }

/* ---- Registration ---- */

#define TYPED_ENTRIES(fn, P) \
    {#fn, "(" P STR STR ")V", fn##S}, {#fn, "(" P "J" STR ")V", fn##I}, {#fn, "(" P "D" STR ")V", fn##R},
#define GETTER_ENTRIES(T, J) \
    {"getElementValueAs" #T, "(" STR ")" J, getElementValueAs##T}, \
    {"getPathValueAs" #T, "(" STR ")" J, getPathValueAs##T}, \
    {"getAttributeValueAs" #T, "(" STR STR ")" J, getAttributeValueAs##T}, \
    {"getElementArrayAs" #T, "(" STR VEC ")" VEC, getElementArrayAs##T}, \
    {"getPathArrayAs" #T, "(" STR VEC ")" VEC, getPathArrayAs##T},
#define ADDER_ENTRIES(fn) {#fn, "(" STR STR ")V", fn}, TYPED_ENTRIES(fn, STR STR)

static JNINativeMethod xmlFileMethods[] = {
    {"finalize", "()V", finalize}, {"create", "()V", create}, {"read", "(" STR ")V", readTree},
    {"write", "()V", writeTree}, {"write", "(" STR ")V", save}, {"clean", "()V", clean},
    {"root", "()V", root}, {"next", "()V", next}, {"nextSibling", "()V", nextSibling},
    {"toElement", "(" STR ")V", toElement}, {"toPath", "(" STR ")V", toPath},
    {"currentElementName", "()" STR, currentElementName},
    {"currentPathName", "()" STR, currentPathName},
    GETTER_ENTRIES(String, STR) GETTER_ENTRIES(Int, "J") GETTER_ENTRIES(Real, "D")
    {"findValueInElement", "(" STR STR ")" STR, findValueInElement},
    {"findValueInPath", "(" STR STR ")" STR, findValueInPath},
    {"getStringValuesFromList", "(" STR STR VEC ")" VEC, getStringValuesFromList},
    {"createRoot", "(" STR ")V", createRoot},
    ADDER_ENTRIES(addChild) ADDER_ENTRIES(addNext) ADDER_ENTRIES(addPrevious)
    ADDER_ENTRIES(addAttribute) TYPED_ENTRIES(setValue, STR)
    {"copyNode", "(" STR STR STR ")V", copyNode}, {"removeNode", "(" STR ")V", removeNode},
    {"createHeader", "(J)V", createHeaderFor},
    {"createHeader", "(LDORSAZA/FixedHeader;)V", createHeaderFrom},
    {"createFileName", "(J" STR STR STR "J)" STR, createFileName},
    {"getFileNameItems", "(" STR ")LDORSAZA/FileNameItems;", getFileNameItems},
    {"setFixedHeaderItem", "(" STR STR ")V", setFixedHeaderItem},
    {"setFixedHeaderItems", "(" STR STR STR STR STR STR STR STR "J" STR STR STR STR ")V",
     setFixedHeaderItems},
    {"getFixedHeaderItem", "(" STR ")" STR, getFixedHeaderItem},
    {"getFixedHeader", "()LDORSAZA/FixedHeader;", getFixedHeader},
    {"setSchema", "(" STR "Z)V", setSchema}, {"removeSchema", "(Z)V", removeSchema},
};

static JNINativeMethod errorMethods[] = {
    {"getCodes", "(" VEC ")" VEC, getCodes}, {"getMsg", "(" VEC ")" VEC, getMsg},
};

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass x = JNI(FindClass, "DORSAZA/XmlFile"), f = JNI(FindClass, "DORSAZA/FileHandlingError");
    idField = JNI(GetFieldID, x, "id", "J");
    nameField = JNI(GetFieldID, x, "fileName", STR);
    if (JNI(RegisterNatives, x, xmlFileMethods, sizeof xmlFileMethods / sizeof *xmlFileMethods)
        || JNI(RegisterNatives, f, errorMethods, 2))
        return JNI_ERR;
    return JNI_VERSION_1_8;
}
