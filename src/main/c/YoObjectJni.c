/*
 * libYoObjectJni: the native methods of org.melvario.location.GpsUtil, conversions between the
 * WGS-84 (GPS), GCJ-02 (China's offset grid) and BD-09 (Baidu) coordinates. Each method reads
 * in = {latitude, longitude} and writes result = {latitude, longitude}.
 */
#include <jni.h>
#include <math.h>

static const double PI = 3.14159265358979323846;
/* Krasovsky 1940 ellipsoid, which GCJ-02 is offset on: semi-major axis and eccentricity squared. */
static const double AXIS = 6378245.0;
static const double EE = 0.00669342162296594323;
/* BD-09 rotates and shifts GCJ-02 around x_pi. */
static const double X_PI = 3.14159265358979323846 * 3000.0 / 180.0;

/* GCJ-02 only offsets points inside China; elsewhere both grids are the same. */
static int out_of_china(double lat, double lon)
{
    return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
}

static double transform_lat(double x, double y)
{
    double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(fabs(x));
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
    ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0;
    ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0;
    return ret;
}

static double transform_lon(double x, double y)
{
    double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(fabs(x));
    ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
    ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0;
    ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0;
    return ret;
}

static void wgs_to_gcj(double lat, double lon, double *out_lat, double *out_lon)
{
    double d_lat, d_lon, rad_lat, magic, sqrt_magic;
    if (out_of_china(lat, lon)) {
        *out_lat = lat;
        *out_lon = lon;
        return;
    }
    d_lat = transform_lat(lon - 105.0, lat - 35.0);
    d_lon = transform_lon(lon - 105.0, lat - 35.0);
    rad_lat = lat / 180.0 * PI;
    magic = sin(rad_lat);
    magic = 1 - EE * magic * magic;
    sqrt_magic = sqrt(magic);
    d_lat = (d_lat * 180.0) / ((AXIS * (1 - EE)) / (magic * sqrt_magic) * PI);
    d_lon = (d_lon * 180.0) / (AXIS / sqrt_magic * cos(rad_lat) * PI);
    *out_lat = lat + d_lat;
    *out_lon = lon + d_lon;
}

/* The offset has no closed inverse: refine the WGS-84 guess until it maps onto the given point. */
static void gcj_to_wgs(double lat, double lon, double *out_lat, double *out_lon)
{
    double w_lat = lat, w_lon = lon, g_lat, g_lon;
    int i;
    for (i = 0; i < 30; i++) {
        wgs_to_gcj(w_lat, w_lon, &g_lat, &g_lon);
        if (fabs(g_lat - lat) < 1e-9 && fabs(g_lon - lon) < 1e-9) {
            break;
        }
        w_lat -= g_lat - lat;
        w_lon -= g_lon - lon;
    }
    *out_lat = w_lat;
    *out_lon = w_lon;
}

static void gcj_to_bd(double lat, double lon, double *out_lat, double *out_lon)
{
    double z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * X_PI);
    double theta = atan2(lat, lon) + 0.000003 * cos(lon * X_PI);
    *out_lon = z * cos(theta) + 0.0065;
    *out_lat = z * sin(theta) + 0.006;
}

static void bd_to_gcj(double lat, double lon, double *out_lat, double *out_lon)
{
    double x = lon - 0.0065, y = lat - 0.006;
    double z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI);
    double theta = atan2(y, x) - 0.000003 * cos(x * X_PI);
    *out_lon = z * cos(theta);
    *out_lat = z * sin(theta);
}

/* Reads {latitude, longitude} from in, converts, and writes {latitude, longitude} to result. */
static void convert(JNIEnv *env, jdoubleArray in, jdoubleArray result,
                    void (*fn)(double, double, double *, double *))
{
    jdouble src[2], dst[2];
    if (in == NULL || result == NULL
        || (*env)->GetArrayLength(env, in) < 2 || (*env)->GetArrayLength(env, result) < 2) {
        return;
    }
    (*env)->GetDoubleArrayRegion(env, in, 0, 2, src);
    fn(src[0], src[1], &dst[0], &dst[1]);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, dst);
}

JNIEXPORT void JNICALL
Java_org_melvario_location_GpsUtil_china2world(JNIEnv *env, jobject thiz, jdoubleArray in, jdoubleArray result)
{
    (void) thiz;
    convert(env, in, result, gcj_to_wgs);
}

JNIEXPORT void JNICALL
Java_org_melvario_location_GpsUtil_world2china(JNIEnv *env, jobject thiz, jdoubleArray in, jdoubleArray result)
{
    (void) thiz;
    convert(env, in, result, wgs_to_gcj);
}

JNIEXPORT void JNICALL
Java_org_melvario_location_GpsUtil_china2baidu(JNIEnv *env, jobject thiz, jdoubleArray in, jdoubleArray result)
{
    (void) thiz;
    convert(env, in, result, gcj_to_bd);
}

JNIEXPORT void JNICALL
Java_org_melvario_location_GpsUtil_baidu2china(JNIEnv *env, jobject thiz, jdoubleArray in, jdoubleArray result)
{
    (void) thiz;
    convert(env, in, result, bd_to_gcj);
}
