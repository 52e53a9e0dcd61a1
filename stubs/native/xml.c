/*
 * Stand-in for the QuickTime engine (not on these machines): the XML parser component ('pars', 'xml ').
 * It parses for real with Debian's expat into QuickTime's structures (XMLDoc, XMLElement of 16 bytes,
 * XMLAttribute of 22, XMLContent of 20, lists ended by a zero identifier or kind) and calls the event
 * handlers. Serves the natives of XMLParser, XMLDoc, XMLElement, XMLAttribute, XMLContent, XMLDispatcher.
 */
#include <stdio.h>
#include <stdlib.h>
#include <strings.h>
#include <ctype.h>
#include <expat.h>
#include "qtstub.h"
#include "quicktime_std_qtcomponents_XMLParser.h"
#include "quicktime_std_qtcomponents_XMLDoc.h"
#include "quicktime_std_qtcomponents_XMLElement.h"
#include "quicktime_std_qtcomponents_XMLAttribute.h"
#include "quicktime_std_qtcomponents_XMLContent.h"
#include "quicktime_std_qtcomponents_XMLDispatcher.h"

#define PARS QT_FOUR('p', 'a', 'r', 's')
#define DOC_TAG QT_FOUR('x', 'd', 'o', 'c')
#define fnfErr (-43)
#define ELEM_SIZE 16
#define ATTR_SIZE 22
#define CONTENT_SIZE 20
#define parseFlagEventParseOnly 4
#define parseFlagPreserveWhiteSpace 8
#define elementFlagPreserveWhiteSpace 2

/* a declaration: an element (attr 0, kind = element flags) or an attribute of elem; text: name\0 info\0 */
typedef struct { int32_t elem, attr, kind, size; char text[]; } Decl;
/* handlers: start doc, end doc, start element, end element, comment, char data, processing instruction */
typedef struct {
	QTComponentHdr hdr;
	int32_t handlers[7], refCon, nextID, used;
	uint8_t decls[QT_COMPONENT_SIZE - 64];
} Parser;
/* XMLDocRecord: tag where QuickTime keeps its storage pointer, the root element, then our block chain */
typedef struct { int32_t tag; uint8_t root[ELEM_SIZE]; int32_t chain; } Doc;

/* ---- memory views of XMLElement, XMLAttribute, XMLContent, XMLDispatcher ---- */
#define PEEK(cls) \
JNIEXPORT jbyte JNICALL Java_quicktime_std_qtcomponents_##cls##_getByteFromPointer(JNIEnv *env, jclass c, jint id, jint off) \
{ return *(int8_t *)QT_PTR(id + off); } \
JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_##cls##_getIntFromPointer(JNIEnv *env, jclass c, jint id, jint off) \
{ int32_t v; memcpy(&v, QT_PTR(id + off), 4); return v; } \
JNIEXPORT void JNICALL Java_quicktime_std_qtcomponents_##cls##_copyPointerToArray(JNIEnv *env, jclass c, jint id, jint off, jbyteArray a, jint aoff, jint len) \
{ qt_copyToArray(env, a, aoff, QT_PTR(id + off), len); }
PEEK(XMLElement)
PEEK(XMLAttribute)
PEEK(XMLContent)
PEEK(XMLDispatcher)
JNIEXPORT jshort JNICALL Java_quicktime_std_qtcomponents_XMLAttribute_getShortFromPointer(JNIEnv *env, jclass c, jint id, jint off)
{ int16_t v; memcpy(&v, QT_PTR(id + off), 2); return v; }

/* ---- declarations ---- */
static char *cstr(JNIEnv *env, jbyteArray a)  /* a NUL-terminated malloc'd copy of a C string array */
{
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
	char *s = calloc(n + 1, 1);
	if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
	return s;
}

/* an element declared by name (or, name NULL, by identifier elem), or an attribute of element elem */
static Decl *findDecl(Parser *p, int32_t elem, int attr, const char *name)
{
	for (int32_t at = 0; p && at < p->used; at += ((Decl *)(p->decls + at))->size) {
		Decl *d = (Decl *)(p->decls + at);
		if ((attr ? d->attr != 0 && d->elem == elem : d->attr == 0 && (name || d->elem == elem)) && (!name || !strcmp(d->text, name)))
			return d;
	}
	return NULL;
}

/* adds a declaration (elem < 0: an element); *id in/out: 0 asks the parser for a new identifier */
static jint addDecl(JNIEnv *env, jint comp, jint elem, jbyteArray jname, jintArray jid, jint kind, jbyteArray jinfo)
{
	Parser *p = qt_component(comp, PARS);
	jint id;
	if (!p || !jname || !jid || (elem >= 0 && (elem == 0 || !findDecl(p, elem, 0, NULL)))) return paramErr;
	(*env)->GetIntArrayRegion(env, jid, 0, 1, &id);
	if (id == -1) return paramErr;
	char *name = cstr(env, jname), *info = cstr(env, jinfo);
	int32_t nl = strlen(name) + 1, il = strlen(info) + 1, size = (sizeof(Decl) + nl + il + 3) & ~3;
	jint err = noErr;
	if (p->used + size > (int32_t)sizeof p->decls) err = memFullErr;
	else {
		if (id == 0) id = p->nextID + 1;
		if (id > p->nextID) p->nextID = id;
		Decl *d = (Decl *)(p->decls + p->used);
		d->elem = elem < 0 ? id : elem;
		d->attr = elem < 0 ? 0 : id;
		d->kind = kind;
		d->size = size;
		memcpy(d->text, name, nl);
		memcpy(d->text + nl, info, il);
		p->used += size;
		(*env)->SetIntArrayRegion(env, jid, 0, 1, &id);
	}
	free(name);
	free(info);
	return err;
}

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseAddElement(JNIEnv *env, jclass c, jint comp, jbyteArray name, jintArray id, jint flags)
{ return addDecl(env, comp, -2, name, id, flags, NULL); }

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseAddAttributeAndValue(JNIEnv *env, jclass c, jint comp, jint elem, jbyteArray name, jintArray id, jint kind, jbyteArray info)
{ return addDecl(env, comp, elem, name, id, kind, info); }

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseSetEventParseRefCon(JNIEnv *env, jclass c, jint comp, jint refCon)
{
	Parser *p = qt_component(comp, PARS);
	if (!p) return paramErr;
	p->refCon = refCon;
	return noErr;
}

/* the handlers: the id a dispatcher's ID() registered, 0 for none */
#define SET_HANDLER(name, i) \
JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseSet##name##Handler(JNIEnv *env, jclass c, jint comp, jint id) \
{ \
	Parser *p = qt_component(comp, PARS); \
	jmethodID m; \
	if (!p || (id && !qt_callbackTarget(env, id, &m))) return paramErr; \
	p->handlers[i] = id; \
	return noErr; \
}
SET_HANDLER(StartDocument, 0)
SET_HANDLER(EndDocument, 1)
SET_HANDLER(StartElement, 2)
SET_HANDLER(EndElement, 3)
SET_HANDLER(Comment, 4)
SET_HANDLER(CharData, 5)
SET_HANDLER(PreprocessInstruction, 6)

/* ---- parsing ---- */
typedef struct { uint8_t *buf; int n, cap, at, preserve; } Level;  /* contents being built, at: entry in parent */
typedef struct {
	JNIEnv *env;
	XML_Parser xp;
	int32_t comp, doc, refCon, handlers[7];
	jint err;
	Level *lv;
	int depth, lcap;
	char *text;
	int tlen, tcap;
} Ctx;

static void fail(Ctx *c, jint err)
{
	if (!c->err) c->err = err;
	XML_StopParser(c->xp, XML_FALSE);
}

/* a zeroed block of the document, chained to it for XMLParseDisposeXMLDoc */
static int32_t docAlloc(Ctx *c, int32_t size)
{
	int32_t b = qt_newPtr(size + 4, 1);
	if (!b) {
		fail(c, memFullErr);
		return 0;
	}
	Doc *d = QT_PTR(c->doc);
	memcpy(QT_PTR(b), &d->chain, 4);
	d->chain = b;
	return b + 4;
}

static int32_t docStr(Ctx *c, const char *s)
{
	int32_t b = docAlloc(c, strlen(s) + 1);
	if (b) strcpy(QT_PTR(b), s);
	return b;
}

static jint disposeDoc(int32_t doc)
{
	Doc *d = qt_object(doc, DOC_TAG);
	if (!d) return paramErr;
	for (int32_t b = d->chain, next; b; b = next) {
		memcpy(&next, QT_PTR(b), 4);
		qt_disposePtr(b);
	}
	qt_disposeObject(doc);
	return noErr;
}

/* a new zeroed XMLContent entry of kind at the end of level l */
static uint8_t *entry(Level *l, int32_t kind)
{
	if (l->n + 1 > l->cap)
		l->buf = realloc(l->buf, (l->cap = l->cap * 2 + 4) * CONTENT_SIZE);
	uint8_t *e = l->buf + l->n++ * CONTENT_SIZE;
	memset(e, 0, CONTENT_SIZE);
	memcpy(e, &kind, 4);
	return e;
}

/* calls handler which with the strings s[0..n) (handed over as s[0] and the 0-ended list s[1..n)) and the ref con;
   an error it returns (or a Java exception, left pending) stops the parse */
static void call(Ctx *c, int which, const char **s, int n)
{
	static const int arity[7] = { 1, 1, 3, 2, 2, 2, 3 };
	JNIEnv *env = c->env;
	jmethodID mid;
	jvalue v[3];
	int32_t blk = 0, i = 0, size = (n + 1) * 4;
	if (c->err || !c->handlers[which]) return;
	for (int k = 0; k < n; k++) size += strlen(s[k]) + 1;
	if (n && !(blk = qt_newPtr(size, 1))) {
		fail(c, memFullErr);
		return;
	}
	for (int k = 0, at = (n + 1) * 4; k < n; at += strlen(s[k++]) + 1) {
		int32_t str = blk + at;
		memcpy(QT_PTR(blk + 4 * k), &str, 4);
		strcpy(QT_PTR(str), s[k]);
	}
	if (arity[which] > 1) memcpy(&v[i++].i, QT_PTR(blk), 4);
	if (arity[which] > 2) v[i++].i = blk + 4;
	v[i].i = c->refCon;
	(*env)->PushLocalFrame(env, 8);
	jobject target = qt_callbackTarget(env, c->handlers[which], &mid);
	jint r = target ? (*env)->CallIntMethodA(env, target, mid, v) : paramErr;
	if ((*env)->ExceptionCheck(env)) r = paramErr;
	(*env)->PopLocalFrame(env, NULL);
	if (blk) qt_disposePtr(blk);
	if (r) fail(c, r);
}

/* hands on the character data gathered so far; white space alone is dropped unless preserved */
static void flush(Ctx *c)
{
	Level *l = &c->lv[c->depth];
	const char *s = c->text;
	int keep = l->preserve;
	if (!c->tlen) return;
	c->text[c->tlen] = 0;
	c->tlen = 0;
	for (const char *t = s; *t && !keep; t++) keep = !isspace((unsigned char)*t);
	if (!keep) return;
	call(c, 5, &s, 1);
	if (c->doc && !c->err) {
		int32_t str = docStr(c, s);
		memcpy(entry(l, 2) + 4, &str, 4);
	}
}

static void XMLCALL charData(void *ud, const XML_Char *s, int len)
{
	Ctx *c = ud;
	if (c->err) return;
	if (c->tlen + len + 1 > c->tcap) c->text = realloc(c->text, c->tcap = (c->tlen + len + 1) * 2);
	memcpy(c->text + c->tlen, s, len);
	c->tlen += len;
}

/* parses value s by the kinds declared (a mask, tried from the lowest); returns the kind found, 0 for a string */
static int32_t parseValue(int32_t kinds, const char *info, const char *s, uint8_t *val)
{
	char *end;
	int32_t v;
	for (int32_t k = 1; k <= 64; k <<= 1) {
		if (!(kinds & k)) continue;
		switch (k) {
		case 1: case 2:  /* integer, percent (a number, % allowed after it) */
			v = strtol(s, &end, 10);
			if (end == s || isspace((unsigned char)*s)) break;
			if (k == 2 && *end == '%') end++;
			if (*end) break;
			memcpy(val, &v, 4);
			return k;
		case 4: case 8:  /* boolean true/false, on/off */
			v = !strcasecmp(s, k == 4 ? "true" : "on");
			if (!v && strcasecmp(s, k == 4 ? "false" : "off")) break;
			memcpy(val, &v, 4);
			return k;
		case 16: {  /* colour #rrggbb as an RGBColor */
			unsigned rgb[3];
			if (s[0] != '#' || strlen(s) != 7 || strspn(s + 1, "0123456789abcdefABCDEF") != 6) break;
			sscanf(s + 1, "%2x%2x%2x", &rgb[0], &rgb[1], &rgb[2]);
			for (int j = 0; j < 3; j++) {
				uint16_t x = rgb[j] * 257;
				memcpy(val + 2 * j, &x, 2);
			}
			return k;
		}
		default:  /* enum (32), case-sensitive enum (64): the value's 1-based index in the space-separated info */
			v = 0;
			for (const char *t = info; *(t += strspn(t, " ")); t += strcspn(t, " ")) {
				size_t len = strcspn(t, " ");
				v++;
				if (len == strlen(s) && !(k == 64 ? strncmp(t, s, len) : strncasecmp(t, s, len))) {
					memcpy(val, &v, 4);
					return k;
				}
			}
		}
	}
	return 0;
}

static void XMLCALL startElement(void *ud, const XML_Char *name, const XML_Char **atts)
{
	Ctx *c = ud;
	int n = 0;
	if (c->err) return;
	flush(c);
	while (atts[n]) n++;
	const char **s = malloc((n + 1) * sizeof *s);
	s[0] = name;
	memcpy(s + 1, atts, n * sizeof *s);
	call(c, 2, s, n + 1);
	free(s);
	Decl *d = findDecl(qt_component(c->comp, PARS), 0, 0, name);
	int32_t id = d ? d->elem : -1, preserve = c->lv[c->depth].preserve || (d && (d->kind & elementFlagPreserveWhiteSpace));
	if (c->depth + 1 >= c->lcap) c->lv = realloc(c->lv, (c->lcap *= 2) * sizeof(Level));
	Level *l = &c->lv[++c->depth];
	memset(l, 0, sizeof *l);
	l->preserve = preserve;
	if (!c->doc || c->err) return;
	int32_t nm = docStr(c, name), at = n ? docAlloc(c, (n / 2 + 1) * ATTR_SIZE) : 0;
	if (c->err) return;
	for (int i = 0; i < n / 2; i++) {
		uint8_t rec[ATTR_SIZE] = { 0 };
		int32_t aid = -1, kind = 0, anm, str;
		Decl *a = id == -1 ? NULL : findDecl(qt_component(c->comp, PARS), id, 1, atts[2 * i]);
		if (a) {
			aid = a->attr;
			kind = parseValue(a->kind, a->text + strlen(a->text) + 1, atts[2 * i + 1], rec + 12);
		}
		anm = docStr(c, atts[2 * i]);
		str = docStr(c, atts[2 * i + 1]);
		if (!kind) memcpy(rec + 12, &str, 4);
		memcpy(rec, &aid, 4);
		memcpy(rec + 4, &anm, 4);
		memcpy(rec + 8, &kind, 4);
		memcpy(rec + 18, &str, 4);
		memcpy(QT_PTR(at + i * ATTR_SIZE), rec, ATTR_SIZE);
	}
	Level *parent = l - 1;
	uint8_t *e = entry(parent, 1);
	memcpy(e + 4, &id, 4);
	memcpy(e + 8, &nm, 4);
	memcpy(e + 12, &at, 4);
	c->lv[c->depth].at = parent->n - 1;
}

static void XMLCALL endElement(void *ud, const XML_Char *name)
{
	Ctx *c = ud;
	if (c->err) return;
	flush(c);
	call(c, 3, &name, 1);
	Level *l = &c->lv[c->depth], *parent = l - 1;
	if (c->doc && !c->err && l->n) {
		int32_t contents = docAlloc(c, (l->n + 1) * CONTENT_SIZE);
		if (contents) {
			memcpy(QT_PTR(contents), l->buf, l->n * CONTENT_SIZE);
			memcpy(parent->buf + l->at * CONTENT_SIZE + 16, &contents, 4);
		}
	}
	free(l->buf);
	l->buf = NULL;
	c->depth--;
}

static void XMLCALL comment(void *ud, const XML_Char *s)
{
	Ctx *c = ud;
	if (c->err) return;
	flush(c);
	call(c, 4, &s, 1);
}

/* a processing instruction: its target, then its parameters as name/value pairs (a word alone gets "") */
static void XMLCALL instruction(void *ud, const XML_Char *target, const XML_Char *data)
{
	Ctx *c = ud;
	if (c->err) return;
	flush(c);
	char *t = strdup(data), *p = t;
	const char **s = malloc((2 * strlen(t) + 2) * sizeof *s);
	int n = 0;
	s[n++] = target;
	while (*(p += strspn(p, " \t\r\n"))) {
		s[n++] = p;
		p += strcspn(p, "= \t\r\n");
		if (*p == '=') {
			char q = *++p;
			*(p - 1) = 0;
			if (q == '"' || q == '\'') {
				s[n++] = ++p;
				p += strcspn(p, q == '"' ? "\"" : "'");
			} else {
				s[n++] = p;
				p += strcspn(p, " \t\r\n");
			}
		} else
			s[n++] = "";
		if (*p) *p++ = 0;
	}
	call(c, 6, s, n);
	free(s);
	free(t);
}

/* parses data: calls the handlers set; unless event parsing only, builds the document into *document */
static jint parse(JNIEnv *env, jint comp, const char *data, long len, jint flags, jintArray document)
{
	Parser *p = qt_component(comp, PARS);
	Ctx c = { env };
	if (!p || !document) return paramErr;
	c.comp = comp;
	c.refCon = p->refCon;
	memcpy(c.handlers, p->handlers, sizeof c.handlers);
	c.lv = calloc(c.lcap = 16, sizeof(Level));
	c.lv[0].preserve = (flags & parseFlagPreserveWhiteSpace) != 0;
	if (!(flags & parseFlagEventParseOnly) && !(c.doc = qt_newObject(DOC_TAG, sizeof(Doc)))) c.err = memFullErr;
	c.xp = XML_ParserCreate(NULL);
	XML_SetUserData(c.xp, &c);
	XML_SetElementHandler(c.xp, startElement, endElement);
	XML_SetCharacterDataHandler(c.xp, charData);
	XML_SetCommentHandler(c.xp, comment);
	XML_SetProcessingInstructionHandler(c.xp, instruction);
	call(&c, 0, NULL, 0);
	if (!c.err && XML_Parse(c.xp, data, len, 1) == XML_STATUS_ERROR && !c.err) c.err = paramErr;
	if (!c.err) {
		flush(&c);
		if (c.doc && c.lv[0].n) memcpy(((Doc *)QT_PTR(c.doc))->root, c.lv[0].buf + 4, ELEM_SIZE);
		call(&c, 1, NULL, 0);
	}
	for (int i = 0; i <= c.depth; i++) free(c.lv[i].buf);
	free(c.lv);
	free(c.text);
	XML_ParserFree(c.xp);
	if (c.err && c.doc) {
		disposeDoc(c.doc);
		c.doc = 0;
	}
	if (!(*env)->ExceptionCheck(env)) (*env)->SetIntArrayRegion(env, document, 0, 1, &c.doc);
	return c.err;
}

static char *readFile(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	char *data = NULL;
	if (f && !fseek(f, 0, SEEK_END) && (*len = ftell(f)) >= 0 && (data = malloc(*len + 1))) {
		rewind(f);
		*len = fread(data, 1, *len, f);
	}
	if (f) fclose(f);
	return data;
}

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseFile(JNIEnv *env, jclass cls, jint comp, jbyteArray fileSpec, jint flags, jintArray document)
{
	char *path = cstr(env, fileSpec), *data;
	long len = 0;
	data = readFile(path, &len);
	free(path);
	if (!data) return fnfErr;
	jint err = parse(env, comp, data, len, flags, document);
	free(data);
	return err;
}

/* a data ref: 'hndl' holds a handle whose data is the document; others ('url ', 'alis', ...) a path or file:// URL */
JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLParser_XMLParseDataRef(JNIEnv *env, jclass cls, jint comp, jint dataRef, jint type, jint flags, jintArray document)
{
	int32_t size = qt_handleSize(dataRef), h = dataRef;
	char *data = NULL;
	long len = 0;
	if (size < 0 || (type == QT_FOUR('h', 'n', 'd', 'l') && (size < 4 || (memcpy(&h, QT_PTR(qt_handleData(dataRef)), 4), qt_handleSize(h) < 0))))
		return paramErr;
	char *copy = calloc((len = qt_handleSize(h)) + 1, 1);
	memcpy(copy, QT_PTR(qt_handleData(h)), len);
	if (h != dataRef)
		data = copy;
	else {
		data = readFile(copy + (strncmp(copy, "file://", 7) ? 0 : 7), &len);
		free(copy);
		if (!data) return fnfErr;
	}
	jint err = parse(env, comp, data, len, flags, document);
	free(data);
	return err;
}

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_XMLDoc_XMLParseDisposeXMLDoc(JNIEnv *env, jclass cls, jint comp, jint doc)
{ return disposeDoc(doc); }
