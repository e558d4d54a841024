/*
 * mhouse-native: the storages of game content behind com.elravo.mmandroid.mhnative.NativeManager.
 * Each storage keeps copies of the objects added to it (one value per instance field, strings as
 * UTF-16), finds them by their id and by the int fields of its indexes, in the order they were
 * added. Handles given to Java are ints: indices into the tables here, never pointers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MOD_STATIC 0x0008

enum { K_Z, K_B, K_C, K_S, K_I, K_J, K_F, K_D, K_OBJ };
enum { V_NULL, V_STR, V_INT, V_REF };

typedef struct {
	jfieldID id;
	int kind;
	char *name;
} field_t;

typedef struct {
	int tag;
	union {
		jlong j;
		jdouble d;
		struct { jchar *s; jsize n; } str;
		jobject ref;
	} u;
} value_t;

typedef struct {
	int indexId;
	const char *field;
	int mask;
	int slot;
} index_t;

typedef struct {
	const char *name;
	const char *node;
	index_t indexes[4];
	int nindexes;
} storage_def_t;

typedef struct {
	const storage_def_t *def;
	index_t indexes[4];
	jclass cls;
	jmethodID ctor;
	field_t *fields;
	int nfields;
	int idSlot;
	int flagsSlot;
	value_t **rows;
	int nrows, caprows;
	int *hash;	/* key slots: row index + 1, 0 = empty */
	int hashcap;
} storage_t;

typedef struct {
	int storage;
	int *rows;
	int nrows;
	int *iters;	/* position per iterator, -1 once freed */
	int niters, capiters;
	unsigned seq;
	int used;
} collection_t;

typedef struct {
	jchar *id, *text;
	jsize idn, textn;
} lang_t;

static const storage_def_t DEFS[] = {
	{ "ArtikulStorage", "artifact_artikuls",
		{ { 0, "setId", 0, 0 }, { 1, "typeId", 0x10, 0 }, { 2, "typeId", 0x400, 0 }, { 3, "typeId", 0, 0 } }, 4 },
	{ "QuestDataStorage", "quests",
		{ { 0, "type", 0, 0 }, { 1, "priority", 0, 0 }, { 2, "group_id", 0, 0 } }, 3 },
	{ "QuestGoalDataStorage", "quest_goals", { { 0, "quest_id", 0, 0 } }, 1 },
	{ "QuestDropStorage", "quest_drop", { { 0, "quest_id", 0, 0 } }, 1 },
	{ "BonusStorage", "bonuses", { { 0, NULL, 0, 0 } }, 0 },
	{ "BonusItemStorage", "bonus_items", { { 0, "bonusId", 0, 0 } }, 1 },
	{ "RoomItemCountStorage", "room_item_counts", { { 0, "roomId", 0, 0 } }, 1 },
};
#define NDEFS ((int)(sizeof(DEFS) / sizeof(DEFS[0])))

#define SLOT_BITS 20
#define SLOT_MASK ((1 << SLOT_BITS) - 1)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int instances = 0;

/* storage handles are never reused: a handle from before a teardown finds NULL */
static storage_t **storages = NULL;
static int nstorages = 0, capstorages = 0;

/* collection handle = seq << SLOT_BITS | (slot + 1), so a stale handle never hits a newer collection */
static collection_t *colls = NULL;
static int ncolls = 0, capcolls = 0;
static unsigned collseq = 0;

static lang_t *langs = NULL;
static int nlangs = 0, caplangs = 0;

static jclass integerClass = NULL, numberClass = NULL, stringClass = NULL;
static jmethodID integerValueOf = NULL, numberIntValue = NULL;

/* true (and cleared) when the last call into Java threw */
static int threw(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static void *grow(void *p, int *cap, int need, size_t size)
{
	int n;
	void *q;
	if (need <= *cap)
		return p;
	n = *cap ? *cap * 2 : 16;
	while (n < need)
		n *= 2;
	q = realloc(p, (size_t)n * size);
	if (q == NULL)
		return NULL;
	*cap = n;
	return q;
}

static storage_t *get_storage(jint h)
{
	if (h <= 0 || h > nstorages)
		return NULL;
	return storages[h - 1];
}

static collection_t *get_coll(jint h)
{
	int slot = (h & SLOT_MASK) - 1;
	if (h <= 0 || slot < 0 || slot >= ncolls)
		return NULL;
	if (!colls[slot].used || (colls[slot].seq & 0x7FF) != ((unsigned)h >> SLOT_BITS))
		return NULL;
	return &colls[slot];
}

static int number_value(JNIEnv *env, jobject obj, jint *out)
{
	if (obj == NULL || numberClass == NULL || !(*env)->IsInstanceOf(env, obj, numberClass))
		return 0;
	*out = (*env)->CallIntMethod(env, obj, numberIntValue);
	return !threw(env);
}

static char *copy_chars(const char *c)
{
	size_t n = strlen(c) + 1;
	char *r = (char *)malloc(n);
	if (r != NULL)
		memcpy(r, c, n);
	return r;
}

static int field_kind(const char *type)
{
	static const char *names[] = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
	int i;
	for (i = 0; i < 8; i++)
		if (strcmp(type, names[i]) == 0)
			return i;
	return K_OBJ;
}

static char *class_name(JNIEnv *env, jobject cls)
{
	jclass cc = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getName = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallObjectMethod(env, cls, getName);
	const char *c;
	char *r;
	if (threw(env) || s == NULL)
		return copy_chars("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = copy_chars(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, cc);
	return r;
}

/* Every non-static field of the class and its superclasses, found once per storage. */
static int capture_class(JNIEnv *env, storage_t *st, jobject obj)
{
	jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getFields = (*env)->GetMethodID(env, classClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
	jmethodID getMods = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
	jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
	jmethodID getName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jclass cls = (*env)->GetObjectClass(env, obj);
	int cap = 0, i, k;

	st->ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	if (st->ctor == NULL)
		(*env)->ExceptionClear(env);
	while (cls != NULL && !(*env)->IsSameObject(env, cls, objectClass)) {
		jobjectArray arr = (jobjectArray)(*env)->CallObjectMethod(env, cls, getFields);
		jsize n = threw(env) ? 0 : (*env)->GetArrayLength(env, arr);
		jclass super;
		for (i = 0; i < n; i++) {
			jobject f = (*env)->GetObjectArrayElement(env, arr, i);
			jint mods = (*env)->CallIntMethod(env, f, getMods);
			if (!threw(env) && (mods & MOD_STATIC) == 0) {
				jobject type = (*env)->CallObjectMethod(env, f, getType);
				jstring name = threw(env) ? NULL : (jstring)(*env)->CallObjectMethod(env, f, getName);
				const char *c;
				if (threw(env) || name == NULL)
					return 0;
				c = (*env)->GetStringUTFChars(env, name, NULL);
				char *tn = class_name(env, type);
				field_t *fs = (field_t *)grow(st->fields, &cap, st->nfields + 1, sizeof(field_t));
				if (fs == NULL)
					return 0;
				st->fields = fs;
				fs[st->nfields].id = (*env)->FromReflectedField(env, f);
				fs[st->nfields].kind = field_kind(tn);
				fs[st->nfields].name = copy_chars(c);
				st->nfields++;
				free(tn);
				(*env)->ReleaseStringUTFChars(env, name, c);
				(*env)->DeleteLocalRef(env, name);
				(*env)->DeleteLocalRef(env, type);
			}
			(*env)->DeleteLocalRef(env, f);
		}
		(*env)->DeleteLocalRef(env, arr);
		super = (*env)->GetSuperclass(env, cls);
		(*env)->DeleteLocalRef(env, cls);
		cls = super;
	}
	cls = (*env)->GetObjectClass(env, obj);
	st->cls = (jclass)(*env)->NewGlobalRef(env, cls);
	(*env)->DeleteLocalRef(env, cls);
	for (i = 0; i < st->nfields; i++) {
		if (strcmp(st->fields[i].name, "id") == 0)
			st->idSlot = i;
		if (strcmp(st->fields[i].name, "flags") == 0)
			st->flagsSlot = i;
		for (k = 0; k < st->def->nindexes; k++)
			if (strcmp(st->fields[i].name, st->indexes[k].field) == 0)
				st->indexes[k].slot = i;
	}
	(*env)->DeleteLocalRef(env, objectClass);
	(*env)->DeleteLocalRef(env, classClass);
	(*env)->DeleteLocalRef(env, fieldClass);
	return 1;
}

static void free_value(JNIEnv *env, value_t *v)
{
	if (v->tag == V_STR)
		free(v->u.str.s);
	else if (v->tag == V_REF)
		(*env)->DeleteGlobalRef(env, v->u.ref);
}

static void free_row(JNIEnv *env, storage_t *st, value_t *row)
{
	int i;
	for (i = 0; i < st->nfields; i++)
		if (st->fields[i].kind == K_OBJ)
			free_value(env, &row[i]);
	free(row);
}

static jchar *copy_string(JNIEnv *env, jstring s, jsize *n)
{
	const jchar *c;
	jchar *r;
	*n = (*env)->GetStringLength(env, s);
	r = (jchar *)malloc(sizeof(jchar) * (size_t)(*n + 1));
	if (r == NULL)
		return NULL;
	c = (*env)->GetStringChars(env, s, NULL);
	memcpy(r, c, sizeof(jchar) * (size_t)*n);
	(*env)->ReleaseStringChars(env, s, c);
	return r;
}

static value_t *read_row(JNIEnv *env, storage_t *st, jobject obj)
{
	value_t *row = (value_t *)calloc((size_t)(st->nfields ? st->nfields : 1), sizeof(value_t));
	int i;
	jint iv;
	if (row == NULL)
		return NULL;
	for (i = 0; i < st->nfields; i++) {
		jfieldID f = st->fields[i].id;
		value_t *v = &row[i];
		switch (st->fields[i].kind) {
		case K_Z: v->u.j = (*env)->GetBooleanField(env, obj, f); break;
		case K_B: v->u.j = (*env)->GetByteField(env, obj, f); break;
		case K_C: v->u.j = (*env)->GetCharField(env, obj, f); break;
		case K_S: v->u.j = (*env)->GetShortField(env, obj, f); break;
		case K_I: v->u.j = (*env)->GetIntField(env, obj, f); break;
		case K_J: v->u.j = (*env)->GetLongField(env, obj, f); break;
		case K_F: v->u.d = (*env)->GetFloatField(env, obj, f); break;
		case K_D: v->u.d = (*env)->GetDoubleField(env, obj, f); break;
		default: {
			jobject o = (*env)->GetObjectField(env, obj, f);
			if (o == NULL) {
				v->tag = V_NULL;
			} else if ((*env)->IsInstanceOf(env, o, stringClass)) {
				v->tag = V_STR;
				v->u.str.s = copy_string(env, (jstring)o, &v->u.str.n);
			} else if ((*env)->IsInstanceOf(env, o, integerClass) && number_value(env, o, &iv)) {
				v->tag = V_INT;
				v->u.j = iv;
			} else {
				v->tag = V_REF;
				v->u.ref = (*env)->NewGlobalRef(env, o);
			}
			(*env)->DeleteLocalRef(env, o);
		}
		}
	}
	return row;
}

static jobject fill_object(JNIEnv *env, storage_t *st, value_t *row, jobject dest)
{
	jobject obj = dest;
	int i;
	if (obj == NULL) {
		if (st->ctor == NULL)
			return NULL;
		obj = (*env)->NewObject(env, st->cls, st->ctor);
		if (obj == NULL)
			return NULL;
	}
	for (i = 0; i < st->nfields; i++) {
		jfieldID f = st->fields[i].id;
		value_t *v = &row[i];
		switch (st->fields[i].kind) {
		case K_Z: (*env)->SetBooleanField(env, obj, f, (jboolean)v->u.j); break;
		case K_B: (*env)->SetByteField(env, obj, f, (jbyte)v->u.j); break;
		case K_C: (*env)->SetCharField(env, obj, f, (jchar)v->u.j); break;
		case K_S: (*env)->SetShortField(env, obj, f, (jshort)v->u.j); break;
		case K_I: (*env)->SetIntField(env, obj, f, (jint)v->u.j); break;
		case K_J: (*env)->SetLongField(env, obj, f, v->u.j); break;
		case K_F: (*env)->SetFloatField(env, obj, f, (jfloat)v->u.d); break;
		case K_D: (*env)->SetDoubleField(env, obj, f, v->u.d); break;
		default: {
			jobject o = NULL;
			if (v->tag == V_STR)
				o = (*env)->NewString(env, v->u.str.s, v->u.str.n);
			else if (v->tag == V_INT)
				o = (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, (jint)v->u.j);
			if (threw(env))
				o = NULL;
			else if (v->tag == V_REF)
				o = (*env)->NewLocalRef(env, v->u.ref);
			(*env)->SetObjectField(env, obj, f, o);
			if (o != NULL)
				(*env)->DeleteLocalRef(env, o);
		}
		}
	}
	return obj;
}

static jint slot_int(storage_t *st, value_t *row, int slot)
{
	if (slot < 0)
		return 0;
	if (st->fields[slot].kind == K_F || st->fields[slot].kind == K_D)
		return (jint)row[slot].u.d;
	if (st->fields[slot].kind == K_OBJ && row[slot].tag != V_INT)
		return 0;
	return (jint)row[slot].u.j;
}

static unsigned hash_key(jint key, int cap)
{
	return ((unsigned)key * 2654435761u) & (unsigned)(cap - 1);
}

static int find_row(storage_t *st, jint key)
{
	unsigned h;
	if (st->hashcap == 0)
		return -1;
	for (h = hash_key(key, st->hashcap); st->hash[h] != 0; h = (h + 1) & (unsigned)(st->hashcap - 1))
		if (slot_int(st, st->rows[st->hash[h] - 1], st->idSlot) == key)
			return st->hash[h] - 1;
	return -1;
}

static void hash_put(storage_t *st, jint key, int row)
{
	unsigned h = hash_key(key, st->hashcap);
	while (st->hash[h] != 0)
		h = (h + 1) & (unsigned)(st->hashcap - 1);
	st->hash[h] = row + 1;
}

static int rehash(storage_t *st)
{
	int cap = st->hashcap ? st->hashcap * 2 : 64, i;
	int *h = (int *)calloc((size_t)cap, sizeof(int));
	if (h == NULL)
		return 0;
	free(st->hash);
	st->hash = h;
	st->hashcap = cap;
	for (i = 0; i < st->nrows; i++)
		hash_put(st, slot_int(st, st->rows[i], st->idSlot), i);
	return 1;
}

static index_t *find_index(storage_t *st, jint indexId)
{
	int k;
	for (k = 0; k < st->def->nindexes; k++)
		if (st->indexes[k].indexId == indexId)
			return &st->indexes[k];
	return NULL;
}

static int index_match(storage_t *st, index_t *idx, value_t *row, jint value)
{
	if (idx->mask != 0 && (slot_int(st, row, st->flagsSlot) & idx->mask) == 0)
		return 0;
	return st->nfields > 0 && slot_int(st, row, idx->slot) == value;
}

static jint new_collection(int storage, int *rows, int nrows)
{
	int slot;
	collection_t *c;
	for (slot = 0; slot < ncolls && colls[slot].used; slot++)
		;
	if (slot == ncolls) {
		collection_t *p;
		if (ncolls >= SLOT_MASK - 1)
			return 0;
		p = (collection_t *)grow(colls, &capcolls, ncolls + 1, sizeof(collection_t));
		if (p == NULL)
			return 0;
		colls = p;
		memset(&colls[ncolls], 0, sizeof(collection_t));
		ncolls++;
	}
	c = &colls[slot];
	c->used = 1;
	c->seq = (++collseq & 0x7FF);
	c->storage = storage;
	c->rows = rows;
	c->nrows = nrows;
	c->iters = NULL;
	c->niters = c->capiters = 0;
	return (jint)((c->seq << SLOT_BITS) | (unsigned)(slot + 1));
}

static void free_collection(collection_t *c)
{
	free(c->rows);
	free(c->iters);
	memset(c, 0, sizeof(collection_t));
}

static void free_storage(JNIEnv *env, storage_t *st)
{
	int i;
	for (i = 0; i < st->nrows; i++)
		free_row(env, st, st->rows[i]);
	for (i = 0; i < st->nfields; i++)
		free(st->fields[i].name);
	if (st->cls != NULL)
		(*env)->DeleteGlobalRef(env, st->cls);
	free(st->fields);
	free(st->rows);
	free(st->hash);
	free(st);
}

static void free_all(JNIEnv *env)
{
	int i;
	for (i = 0; i < ncolls; i++)
		if (colls[i].used)
			free_collection(&colls[i]);
	for (i = 0; i < nstorages; i++)
		if (storages[i] != NULL) {
			free_storage(env, storages[i]);
			storages[i] = NULL;
		}
	for (i = 0; i < nlangs; i++) {
		free(langs[i].id);
		free(langs[i].text);
	}
	free(langs);
	langs = NULL;
	nlangs = caplangs = 0;
	if (integerClass != NULL) {
		(*env)->DeleteGlobalRef(env, integerClass);
		(*env)->DeleteGlobalRef(env, numberClass);
		(*env)->DeleteGlobalRef(env, stringClass);
	}
	integerClass = numberClass = stringClass = NULL;
}

JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_init(JNIEnv *env, jobject thiz)
{
	(void)thiz;
	pthread_mutex_lock(&lock);
	if (instances++ == 0) {
		jclass c = (*env)->FindClass(env, "java/lang/Integer");
		integerClass = (jclass)(*env)->NewGlobalRef(env, c);
		integerValueOf = (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;");
		(*env)->DeleteLocalRef(env, c);
		c = (*env)->FindClass(env, "java/lang/Number");
		numberClass = (jclass)(*env)->NewGlobalRef(env, c);
		numberIntValue = (*env)->GetMethodID(env, c, "intValue", "()I");
		(*env)->DeleteLocalRef(env, c);
		c = (*env)->FindClass(env, "java/lang/String");
		stringClass = (jclass)(*env)->NewGlobalRef(env, c);
		(*env)->DeleteLocalRef(env, c);
	}
	pthread_mutex_unlock(&lock);
}

/* Only the last live instance releases everything: a newer instance keeps its data. */
JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_free(JNIEnv *env, jobject thiz)
{
	(void)thiz;
	pthread_mutex_lock(&lock);
	if (instances > 0 && --instances == 0)
		free_all(env);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_getStorage(JNIEnv *env, jobject thiz, jstring name)
{
	const char *c;
	const storage_def_t *def = NULL;
	storage_t *st, **p;
	jint h = 0;
	int i;
	(void)thiz;
	if (name == NULL)
		return 0;
	c = (*env)->GetStringUTFChars(env, name, NULL);
	for (i = 0; i < NDEFS; i++)
		if (strcmp(c, DEFS[i].name) == 0 || strcmp(c, DEFS[i].node) == 0)
			def = &DEFS[i];
	(*env)->ReleaseStringUTFChars(env, name, c);
	if (def == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	st = (storage_t *)calloc(1, sizeof(storage_t));
	p = (storage_t **)grow(storages, &capstorages, nstorages + 1, sizeof(storage_t *));
	if (st != NULL && p != NULL) {
		storages = p;
		st->def = def;
		memcpy(st->indexes, def->indexes, sizeof(st->indexes));
		for (i = 0; i < def->nindexes; i++)
			st->indexes[i].slot = -1;
		st->idSlot = st->flagsSlot = -1;
		storages[nstorages++] = st;
		h = nstorages;
	} else {
		free(st);
	}
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageAddObject(JNIEnv *env, jobject thiz, jint storage, jobject obj)
{
	storage_t *st;
	value_t *row;
	int old;
	(void)thiz;
	if (obj == NULL)
		return;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL && (st->cls != NULL || capture_class(env, st, obj))) {
		row = read_row(env, st, obj);
		if (row != NULL) {
			jint key = slot_int(st, row, st->idSlot);
			old = find_row(st, key);
			if (old >= 0) {
				free_row(env, st, st->rows[old]);
				st->rows[old] = row;
			} else {
				value_t **rows = (value_t **)grow(st->rows, &st->caprows, st->nrows + 1, sizeof(value_t *));
				if (rows != NULL)
					st->rows = rows;
				if (rows == NULL || ((st->nrows + 1) * 2 > st->hashcap && !rehash(st))) {
					free_row(env, st, row);
				} else {
					st->rows[st->nrows] = row;
					hash_put(st, key, st->nrows);
					st->nrows++;
				}
			}
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageContains(JNIEnv *env, jobject thiz, jint storage, jobject key)
{
	storage_t *st;
	jint k;
	jboolean r = JNI_FALSE;
	(void)thiz;
	if (!number_value(env, key, &k))
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL && find_row(st, k) >= 0)
		r = JNI_TRUE;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jobject JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageGetData(JNIEnv *env, jobject thiz, jint storage, jobject key, jobject dest)
{
	storage_t *st;
	jint k;
	int row;
	jobject r = NULL;
	(void)thiz;
	if (!number_value(env, key, &k))
		return NULL;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL && (row = find_row(st, k)) >= 0)
		r = fill_object(env, st, st->rows[row], dest);
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageAll(JNIEnv *env, jobject thiz, jint storage)
{
	storage_t *st;
	jint h = 0;
	int i, *rows;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL) {
		rows = (int *)malloc(sizeof(int) * (size_t)(st->nrows + 1));
		if (rows != NULL) {
			for (i = 0; i < st->nrows; i++)
				rows[i] = i;
			h = new_collection(storage, rows, st->nrows);
			if (h == 0)
				free(rows);
		}
	}
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jint JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageListByIndex(JNIEnv *env, jobject thiz, jint storage, jint indexId, jobject value)
{
	storage_t *st;
	index_t *idx;
	jint v, h = 0;
	int i, n = 0, *rows;
	int known = number_value(env, value, &v);
	(void)thiz;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL && (idx = find_index(st, indexId)) != NULL) {
		rows = (int *)malloc(sizeof(int) * (size_t)(st->nrows + 1));
		if (rows != NULL) {
			for (i = 0; known && i < st->nrows; i++)
				if (index_match(st, idx, st->rows[i], v))
					rows[n++] = i;
			h = new_collection(storage, rows, n);
			if (h == 0)
				free(rows);
		}
	}
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jobject JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_storageItemByUniqueIndex(JNIEnv *env, jobject thiz, jint storage, jint indexId, jobject value, jobject dest)
{
	storage_t *st;
	index_t *idx;
	jint v;
	int i;
	jobject r = NULL;
	(void)thiz;
	if (!number_value(env, value, &v))
		return NULL;
	pthread_mutex_lock(&lock);
	st = get_storage(storage);
	if (st != NULL && (idx = find_index(st, indexId)) != NULL)
		for (i = 0; i < st->nrows; i++)
			if (index_match(st, idx, st->rows[i], v)) {
				r = fill_object(env, st, st->rows[i], dest);
				break;
			}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_collectionNewIterator(JNIEnv *env, jobject thiz, jint coll)
{
	collection_t *c;
	int *p;
	jint h = 0;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	c = get_coll(coll);
	if (c != NULL && (p = (int *)grow(c->iters, &c->capiters, c->niters + 1, sizeof(int))) != NULL) {
		c->iters = p;
		c->iters[c->niters++] = 0;
		h = c->niters;
	}
	pthread_mutex_unlock(&lock);
	return h;
}

static int *get_iter(collection_t *c, jint it)
{
	if (c == NULL || it <= 0 || it > c->niters || c->iters[it - 1] < 0)
		return NULL;
	return &c->iters[it - 1];
}

JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_iteratorFree(JNIEnv *env, jobject thiz, jint coll, jint it)
{
	int *pos;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	if ((pos = get_iter(get_coll(coll), it)) != NULL)
		*pos = -1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_iteratorHasNext(JNIEnv *env, jobject thiz, jint coll, jint it)
{
	collection_t *c;
	int *pos;
	jboolean r = JNI_FALSE;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	c = get_coll(coll);
	if ((pos = get_iter(c, it)) != NULL && *pos < c->nrows)
		r = JNI_TRUE;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jobject JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_iteratorNext(JNIEnv *env, jobject thiz, jint coll, jint it, jobject dest)
{
	collection_t *c;
	storage_t *st;
	int *pos;
	jobject r = NULL;
	(void)thiz;
	pthread_mutex_lock(&lock);
	c = get_coll(coll);
	if ((pos = get_iter(c, it)) != NULL && *pos < c->nrows) {
		st = get_storage(c->storage);
		if (st != NULL && c->rows[*pos] < st->nrows)
			r = fill_object(env, st, st->rows[c->rows[*pos]], dest);
		(*pos)++;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_collectionFree(JNIEnv *env, jobject thiz, jint coll)
{
	collection_t *c;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	if ((c = get_coll(coll)) != NULL)
		free_collection(c);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_collectionSize(JNIEnv *env, jobject thiz, jint coll)
{
	collection_t *c;
	jint n = 0;
	(void)env; (void)thiz;
	pthread_mutex_lock(&lock);
	if ((c = get_coll(coll)) != NULL)
		n = c->nrows;
	pthread_mutex_unlock(&lock);
	return n;
}

static int find_lang(const jchar *id, jsize n)
{
	int i;
	for (i = 0; i < nlangs; i++)
		if (langs[i].idn == n && memcmp(langs[i].id, id, sizeof(jchar) * (size_t)n) == 0)
			return i;
	return -1;
}

JNIEXPORT void JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_langAdd(JNIEnv *env, jobject thiz, jstring id, jstring text)
{
	jchar *i, *t;
	jsize in, tn;
	int k;
	lang_t *p;
	(void)thiz;
	if (id == NULL || text == NULL)
		return;
	i = copy_string(env, id, &in);
	t = copy_string(env, text, &tn);
	pthread_mutex_lock(&lock);
	if (i != NULL && t != NULL && (k = find_lang(i, in)) >= 0) {
		free(langs[k].text);
		langs[k].text = t;
		langs[k].textn = tn;
		free(i);
	} else if (i != NULL && t != NULL && (p = (lang_t *)grow(langs, &caplangs, nlangs + 1, sizeof(lang_t))) != NULL) {
		langs = p;
		langs[nlangs].id = i;
		langs[nlangs].idn = in;
		langs[nlangs].text = t;
		langs[nlangs].textn = tn;
		nlangs++;
	} else {
		free(i);
		free(t);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_elravo_mmandroid_mhnative_NativeManager_langGet(JNIEnv *env, jobject thiz, jstring id)
{
	jchar *i;
	jsize in;
	int k;
	jstring r = NULL;
	(void)thiz;
	if (id == NULL || (i = copy_string(env, id, &in)) == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	if ((k = find_lang(i, in)) >= 0)
		r = (*env)->NewString(env, langs[k].text, langs[k].textn);
	pthread_mutex_unlock(&lock);
	free(i);
	return r;
}
