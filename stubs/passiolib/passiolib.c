/* Stand-in for the SDK's native library passiolib (its Android build does not load on the JVM):
 * the nearest-neighbour text matcher behind OCRKNNMatcher. A model is a character n-gram
 * vocabulary (n-gram -> column), a weight per column and a sparse matrix with one row per UPC;
 * a text is turned into weighted n-gram counts and matched to the row of highest cosine
 * similarity. Built by the Maven build with the machine's gcc. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int rows, cols, cap, minN, maxN;
    float *weights, *vals, *rowNorm;
    char **grams, **upcs;
    int *gramIndex, *rowStart, *colIdx;
} Matcher;

static uint32_t hash(const char *s, int n) {
    uint32_t h = 2166136261u;
    for (int i = 0; i < n; i++) h = (h ^ (unsigned char) s[i]) * 16777619u;
    return h;
}

static int lookup(const Matcher *m, const char *s, int n) {
    for (uint32_t i = hash(s, n) & (m->cap - 1); m->grams[i]; i = (i + 1) & (m->cap - 1))
        if ((int) strlen(m->grams[i]) == n && !memcmp(m->grams[i], s, n)) return m->gramIndex[i];
    return -1;
}

static char *utf(JNIEnv *env, jobject str) {
    const char *c = (*env)->GetStringUTFChars(env, (jstring) str, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, (jstring) str, c);
    return copy;
}

/* Collections and object arrays are both read as object arrays. */
static jobjectArray elements(JNIEnv *env, jobject obj) {
    jclass collection = (*env)->FindClass(env, "java/util/Collection");
    if (!(*env)->IsInstanceOf(env, obj, collection)) return (jobjectArray) obj;
    jmethodID toArray = (*env)->GetMethodID(env, collection, "toArray", "()[Ljava/lang/Object;");
    return (jobjectArray) (*env)->CallObjectMethod(env, obj, toArray);
}

static float number(JNIEnv *env, jobject n) {
    jclass cls = (*env)->FindClass(env, "java/lang/Number");
    return (*env)->CallFloatMethod(env, n, (*env)->GetMethodID(env, cls, "floatValue", "()F"));
}

/* A field of any visibility and type, boxed. */
static jobject field(JNIEnv *env, jobject obj, const char *name) {
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass objCls = (*env)->GetObjectClass(env, obj);
    jclass classCls = (*env)->FindClass(env, "java/lang/Class");
    jclass fieldCls = (*env)->FindClass(env, "java/lang/reflect/Field");
    jobject f = (*env)->CallObjectMethod(env, objCls,
        (*env)->GetMethodID(env, classCls, "getDeclaredField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;"),
        (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, f, (*env)->GetMethodID(env, fieldCls, "setAccessible", "(Z)V"), JNI_TRUE);
    return (*env)->CallObjectMethod(env, f,
        (*env)->GetMethodID(env, fieldCls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), obj);
}

static Matcher *create(JNIEnv *env, int rows, int cols, jobject weights, jobject upcs) {
    Matcher *m = calloc(1, sizeof(Matcher));
    m->rows = rows;
    m->cols = cols;
    m->weights = calloc(cols, sizeof(float));
    if ((*env)->IsInstanceOf(env, weights, (*env)->FindClass(env, "[F"))) {
        (*env)->GetFloatArrayRegion(env, (jfloatArray) weights, 0, cols, m->weights);
    } else {
        jobjectArray w = elements(env, weights);
        for (int i = 0; i < cols; i++) m->weights[i] = number(env, (*env)->GetObjectArrayElement(env, w, i));
    }
    jobjectArray u = elements(env, upcs);
    m->upcs = calloc(rows, sizeof(char *));
    for (int i = 0; i < rows; i++) m->upcs[i] = utf(env, (*env)->GetObjectArrayElement(env, u, i));
    m->minN = 1 << 30;
    return m;
}

static void setVocab(Matcher *m, char **grams, int *index, int count) {
    for (m->cap = 16; m->cap < count * 2; m->cap <<= 1) {}
    m->grams = calloc(m->cap, sizeof(char *));
    m->gramIndex = calloc(m->cap, sizeof(int));
    for (int k = 0; k < count; k++) {
        int n = (int) strlen(grams[k]);
        uint32_t i = hash(grams[k], n) & (m->cap - 1);
        while (m->grams[i]) i = (i + 1) & (m->cap - 1);
        m->grams[i] = grams[k];
        m->gramIndex[i] = index[k];
        if (n < m->minN) m->minN = n;
        if (n > m->maxN) m->maxN = n;
    }
}

/* Sparse rows (compressed by row) and the norm of each row. */
static void setMatrix(Matcher *m, const int *r, const int *c, const float *v, int count) {
    m->rowStart = calloc(m->rows + 1, sizeof(int));
    m->colIdx = malloc(count * sizeof(int));
    m->vals = malloc(count * sizeof(float));
    m->rowNorm = calloc(m->rows, sizeof(float));
    for (int k = 0; k < count; k++) m->rowStart[r[k] + 1]++;
    for (int i = 0; i < m->rows; i++) m->rowStart[i + 1] += m->rowStart[i];
    int *fill = malloc(m->rows * sizeof(int));
    memcpy(fill, m->rowStart, m->rows * sizeof(int));
    for (int k = 0; k < count; k++) {
        int at = fill[r[k]]++;
        m->colIdx[at] = c[k];
        m->vals[at] = v[k];
        m->rowNorm[r[k]] += v[k] * v[k];
    }
    free(fill);
}

JNIEXPORT jlong JNICALL Java_ai_jalbevan_passiosdk_core_ocr_OCRKNNMatcher_nativeInit(
        JNIEnv *env, jobject self, jint rows, jint cols, jobject weights, jobject vocab, jobject matrix, jobject upcs) {
    Matcher *m = create(env, rows, cols, weights, upcs);
    jclass pair = (*env)->FindClass(env, "android/util/Pair");
    jfieldID first = (*env)->GetFieldID(env, pair, "first", "Ljava/lang/Object;");
    jfieldID second = (*env)->GetFieldID(env, pair, "second", "Ljava/lang/Object;");
    jobjectArray vs = elements(env, vocab);
    int nv = (*env)->GetArrayLength(env, vs);
    char **grams = malloc(nv * sizeof(char *));
    int *index = malloc(nv * sizeof(int));
    for (int k = 0; k < nv; k++) {
        (*env)->PushLocalFrame(env, 16);
        jobject p = (*env)->GetObjectArrayElement(env, vs, k);
        grams[k] = utf(env, (*env)->GetObjectField(env, p, first));
        index[k] = (int) number(env, (*env)->GetObjectField(env, p, second));
        (*env)->PopLocalFrame(env, NULL);
    }
    setVocab(m, grams, index, nv);
    jobjectArray ms = elements(env, matrix);
    int nm = (*env)->GetArrayLength(env, ms);
    int *r = malloc(nm * sizeof(int)), *c = malloc(nm * sizeof(int));
    float *v = malloc(nm * sizeof(float));
    for (int k = 0; k < nm; k++) {
        (*env)->PushLocalFrame(env, 16);
        jobjectArray cell = (jobjectArray) (*env)->GetObjectArrayElement(env, ms, k);
        r[k] = (int) number(env, (*env)->GetObjectArrayElement(env, cell, 0));
        c[k] = (int) number(env, (*env)->GetObjectArrayElement(env, cell, 1));
        v[k] = number(env, (*env)->GetObjectArrayElement(env, cell, 2));
        (*env)->PopLocalFrame(env, NULL);
    }
    setMatrix(m, r, c, v, nm);
    free(index); free(grams); free(r); free(c); free(v);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jlong JNICALL Java_ai_jalbevan_passiosdk_core_ocr_OCRKNNMatcher_nativeInit2(
        JNIEnv *env, jobject self, jobject model, jint rows, jint cols) {
    jobject weights = field(env, model, "weights"), upcs = field(env, model, "upcs");
    jobject vocab = field(env, model, "vocab"), matrix = field(env, model, "matrix");
    if ((*env)->ExceptionCheck(env)) return -1;
    Matcher *m = create(env, rows, cols, weights, upcs);
    jobjectArray vs = elements(env, vocab);
    int nv = (*env)->GetArrayLength(env, vs);
    char **grams = malloc(nv * sizeof(char *));
    int *index = malloc(nv * sizeof(int));
    for (int k = 0; k < nv; k++) {
        (*env)->PushLocalFrame(env, 32);
        jobject e = (*env)->GetObjectArrayElement(env, vs, k);
        grams[k] = utf(env, field(env, e, "ngram"));
        index[k] = (int) number(env, field(env, e, "index"));
        (*env)->PopLocalFrame(env, NULL);
    }
    setVocab(m, grams, index, nv);
    jobjectArray ms = elements(env, matrix);
    int nm = (*env)->GetArrayLength(env, ms);
    int *r = malloc(nm * sizeof(int)), *c = malloc(nm * sizeof(int));
    float *v = malloc(nm * sizeof(float));
    for (int k = 0; k < nm; k++) {
        (*env)->PushLocalFrame(env, 32);
        jobject e = (*env)->GetObjectArrayElement(env, ms, k);
        r[k] = (int) number(env, field(env, e, "r"));
        c[k] = (int) number(env, field(env, e, "c"));
        v[k] = number(env, field(env, e, "v"));
        (*env)->PopLocalFrame(env, NULL);
    }
    setMatrix(m, r, c, v, nm);
    free(index); free(grams); free(r); free(c); free(v);
    if ((*env)->ExceptionCheck(env)) return -1;
    return (jlong) (intptr_t) m;
}

/* The UPC whose row is nearest to the text, with the similarity; null when nothing is shared. */
JNIEXPORT jobject JNICALL Java_ai_jalbevan_passiosdk_core_ocr_OCRKNNMatcher_nativeRunKNNMatcher(
        JNIEnv *env, jobject self, jlong ptr, jstring str) {
    if (ptr == -1) return NULL;
    Matcher *m = (Matcher *) (intptr_t) ptr;
    char *text = utf(env, str);
    int len = (int) strlen(text);
    float *query = calloc(m->cols, sizeof(float)), queryNorm = 0, best = 0;
    for (int n = m->minN; n <= m->maxN; n++)
        for (int i = 0; i + n <= len; i++) {
            int col = lookup(m, text + i, n);
            if (col >= 0 && col < m->cols) query[col] += 1;
        }
    for (int c = 0; c < m->cols; c++) {
        query[c] *= m->weights[c];
        queryNorm += query[c] * query[c];
    }
    int bestRow = -1;
    for (int r = 0; queryNorm > 0 && r < m->rows; r++) {
        float dot = 0;
        for (int k = m->rowStart[r]; k < m->rowStart[r + 1]; k++) dot += m->vals[k] * query[m->colIdx[k]];
        float similarity = m->rowNorm[r] > 0 ? dot / sqrtf(queryNorm * m->rowNorm[r]) : 0;
        if (similarity > best) { best = similarity; bestRow = r; }
    }
    free(query);
    free(text);
    if (bestRow < 0) return NULL;
    jclass pair = (*env)->FindClass(env, "android/util/Pair");
    jclass boxed = (*env)->FindClass(env, "java/lang/Float");
    jobject score = (*env)->CallStaticObjectMethod(env, boxed,
        (*env)->GetStaticMethodID(env, boxed, "valueOf", "(F)Ljava/lang/Float;"), best);
    return (*env)->NewObject(env, pair, (*env)->GetMethodID(env, pair, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V"),
        (*env)->NewStringUTF(env, m->upcs[bestRow]), score);
}
