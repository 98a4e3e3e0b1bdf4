/*
 * Stand-in for the native geometry engine behind com.lorvetec.api (the library "jni"), which
 * cannot be had here. It holds only the natives that the project's calls reach and hands the
 * geometry work on to GEOS. A geometry handle is a GEOSGeometry pointer; a geometry set handle
 * is a GeomSet pointer. ConcatenatePolygon has no GEOS counterpart: it merges, in place, the
 * set's polygons that the line meets.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <geos_c.h>

typedef struct {
    GEOSGeometry **items;
    int count;
    int capacity;
} GeomSet;

typedef struct {
    int quadrantSegments;
} BufferParameters;

static GEOSContextHandle_t ctx;

static void message(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static GEOSContextHandle_t geos(void) {
    if (ctx == NULL) {
        ctx = GEOS_init_r();
        GEOSContext_setNoticeHandler_r(ctx, message);
        GEOSContext_setErrorHandler_r(ctx, message);
    }
    return ctx;
}

#define GEOM(h) ((GEOSGeometry *) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))

static GeomSet *set_new(void) {
    return (GeomSet *) calloc(1, sizeof(GeomSet));
}

static void set_add(GeomSet *set, GEOSGeometry *geom) {
    if (set->count == set->capacity) {
        set->capacity = set->capacity ? set->capacity * 2 : 8;
        set->items = (GEOSGeometry **) realloc(set->items, set->capacity * sizeof(GEOSGeometry *));
    }
    set->items[set->count++] = geom;
}

/* each part of a result as its own geometry; an empty result gives none */
static GeomSet *set_of_parts(GEOSGeometry *result) {
    GeomSet *set = set_new();
    if (result == NULL) {
        return set;
    }
    int n = GEOSGetNumGeometries_r(geos(), result);
    for (int i = 0; i < n; i++) {
        const GEOSGeometry *part = GEOSGetGeometryN_r(geos(), result, i);
        if (!GEOSisEmpty_r(geos(), part)) {
            set_add(set, GEOSGeom_clone_r(geos(), part));
        }
    }
    GEOSGeom_destroy_r(geos(), result);
    return set;
}

/* ---- mzGeometry */

JNIEXPORT void JNICALL Java_com_lorvetec_api_geometry_mzGeometry_mzGeometry_1SetSrid(JNIEnv *env, jclass cls, jlong ptr, jint srid) {
    GEOSSetSRID_r(geos(), GEOM(ptr), srid);
}

JNIEXPORT jint JNICALL Java_com_lorvetec_api_geometry_mzGeometry_mzGeometry_1GetType(JNIEnv *env, jclass cls, jlong ptr) {
    return GEOSGeomTypeId_r(geos(), GEOM(ptr));
}

/* ---- mzMultiLineString: its lines joined into one path where they meet */

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzMultiLineString_mzMultiLineString_1GetPath(JNIEnv *env, jclass cls, jlong ptr) {
    GEOSGeometry *path = GEOSLineMerge_r(geos(), GEOM(ptr));
    if (path != NULL) {
        GEOSSetSRID_r(geos(), path, GEOSGetSRID_r(geos(), GEOM(ptr)));
    }
    return HANDLE(path);
}

/* ---- mzGeometrySet */

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzGeometrySet_mzGeometrySet_1Create(JNIEnv *env, jclass cls) {
    return HANDLE(set_new());
}

JNIEXPORT jint JNICALL Java_com_lorvetec_api_geometry_mzGeometrySet_mzGeometrySet_1AddGeometry(JNIEnv *env, jclass cls, jlong ptr, jlong geo) {
    set_add((GeomSet *) (intptr_t) ptr, GEOSGeom_clone_r(geos(), GEOM(geo)));
    return 1;
}

JNIEXPORT jint JNICALL Java_com_lorvetec_api_geometry_mzGeometrySet_mzGeometrySet_1GetGeometryCount(JNIEnv *env, jclass cls, jlong ptr) {
    return ((GeomSet *) (intptr_t) ptr)->count;
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzGeometrySet_mzGeometrySet_1GetGeometry(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    GeomSet *set = (GeomSet *) (intptr_t) ptr;
    return (index < 0 || index >= set->count) ? 0 : HANDLE(set->items[index]);
}

/* ---- mzConverter */

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzConverter_mzConverter_1WKT2mzGeom(JNIEnv *env, jclass cls, jstring wkt) {
    if (wkt == NULL) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, wkt, NULL);
    GEOSWKTReader *reader = GEOSWKTReader_create_r(geos());
    GEOSGeometry *geom = GEOSWKTReader_read_r(geos(), reader, text);
    GEOSWKTReader_destroy_r(geos(), reader);
    (*env)->ReleaseStringUTFChars(env, wkt, text);
    return HANDLE(geom);
}

JNIEXPORT jstring JNICALL Java_com_lorvetec_api_geometry_mzConverter_mzConverter_1mzGeom2WKT(JNIEnv *env, jclass cls, jlong ptr) {
    if (ptr == 0) {
        return NULL;
    }
    GEOSWKTWriter *writer = GEOSWKTWriter_create_r(geos());
    GEOSWKTWriter_setTrim_r(geos(), writer, 1);
    GEOSWKTWriter_setOutputDimension_r(geos(), writer, 2);
    char *text = GEOSWKTWriter_write_r(geos(), writer, GEOM(ptr));
    GEOSWKTWriter_destroy_r(geos(), writer);
    jstring result = (*env)->NewStringUTF(env, text);
    GEOSFree_r(geos(), text);
    return result;
}

/* ---- mzBufferParameters */

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzBufferParameters_mzBufferParameters_1Create(JNIEnv *env, jclass cls) {
    BufferParameters *params = (BufferParameters *) malloc(sizeof(BufferParameters));
    params->quadrantSegments = 8;
    return HANDLE(params);
}

/* ---- mzSpatialAnylize */

static GEOSGeometry *with_srid(GEOSGeometry *result, jlong source) {
    if (result != NULL) {
        GEOSSetSRID_r(geos(), result, GEOSGetSRID_r(geos(), GEOM(source)));
    }
    return result;
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1Buffer(JNIEnv *env, jclass cls, jlong geo, jlong params, jdouble width) {
    int segments = ((BufferParameters *) (intptr_t) params)->quadrantSegments;
    return HANDLE(with_srid(GEOSBuffer_r(geos(), GEOM(geo), width, segments), geo));
}

/* the pieces of the geometry on either side of the cutter: the polygons formed by its boundary
 * and the line, kept where they lie inside it */
JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1Cut(JNIEnv *env, jclass cls, jlong geo, jlong cutter, jdouble tol) {
    GEOSGeometry *boundary = GEOSBoundary_r(geos(), GEOM(geo));
    GEOSGeometry *noded = GEOSUnion_r(geos(), boundary, GEOM(cutter));
    const GEOSGeometry *inputs[1] = {noded};
    GEOSGeometry *pieces = GEOSPolygonize_r(geos(), inputs, 1);
    GeomSet *set = set_new();
    int n = GEOSGetNumGeometries_r(geos(), pieces);
    for (int i = 0; i < n; i++) {
        const GEOSGeometry *piece = GEOSGetGeometryN_r(geos(), pieces, i);
        GEOSGeometry *inner = GEOSPointOnSurface_r(geos(), piece);
        if (GEOSWithin_r(geos(), inner, GEOM(geo)) == 1) {
            set_add(set, with_srid(GEOSGeom_clone_r(geos(), piece), geo));
        }
        GEOSGeom_destroy_r(geos(), inner);
    }
    GEOSGeom_destroy_r(geos(), pieces);
    GEOSGeom_destroy_r(geos(), noded);
    GEOSGeom_destroy_r(geos(), boundary);
    return HANDLE(set);
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1Intersect(JNIEnv *env, jclass cls, jlong geo0, jlong geo1, jdouble tol) {
    GeomSet *set = set_of_parts(GEOSIntersection_r(geos(), GEOM(geo0), GEOM(geo1)));
    for (int i = 0; i < set->count; i++) {
        with_srid(set->items[i], geo0);
    }
    return HANDLE(set);
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1Union(JNIEnv *env, jclass cls, jlong geo0, jlong geo1, jdouble tol) {
    return HANDLE(with_srid(GEOSUnion_r(geos(), GEOM(geo0), GEOM(geo1)), geo0));
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1Difference(JNIEnv *env, jclass cls, jlong geo0, jlong geo1, jdouble tol) {
    return HANDLE(with_srid(GEOSDifference_r(geos(), GEOM(geo0), GEOM(geo1)), geo0));
}

/* merges, in place, the set's polygons that the line meets into the first of them; answers
 * {merged polygons, ids merged, id..., -2} */
JNIEXPORT jintArray JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1ConcatenatePolygon(JNIEnv *env, jclass cls, jlong line, jlong setPtr, jintArray polygonIds) {
    GeomSet *set = (GeomSet *) (intptr_t) setPtr;
    jsize idCount = polygonIds == NULL ? 0 : (*env)->GetArrayLength(env, polygonIds);
    jint *ids = polygonIds == NULL ? NULL : (*env)->GetIntArrayElements(env, polygonIds, NULL);
    jint *result = (jint *) malloc((set->count + 3) * sizeof(jint));
    int found = 0, kept = 0, first = -1;
    for (int i = 0; i < set->count; i++) {
        GEOSGeometry *polygon = set->items[i];
        if (GEOSIntersects_r(geos(), polygon, GEOM(line)) == 1) {
            result[2 + found++] = i < idCount ? ids[i] : i;
            if (first < 0) {
                first = kept;
                set->items[kept++] = polygon;
            } else {
                GEOSGeometry *merged = GEOSUnion_r(geos(), set->items[first], polygon);
                GEOSSetSRID_r(geos(), merged, GEOSGetSRID_r(geos(), polygon));
                GEOSGeom_destroy_r(geos(), set->items[first]);
                GEOSGeom_destroy_r(geos(), polygon);
                set->items[first] = merged;
            }
        } else {
            set->items[kept++] = polygon;
        }
    }
    set->count = kept;
    result[0] = found > 0 ? 1 : 0;
    result[1] = found;
    result[2 + found] = -2;
    jintArray answer = (*env)->NewIntArray(env, found + 3);
    (*env)->SetIntArrayRegion(env, answer, 0, found + 3, result);
    free(result);
    if (ids != NULL) {
        (*env)->ReleaseIntArrayElements(env, polygonIds, ids, JNI_ABORT);
    }
    return answer;
}
