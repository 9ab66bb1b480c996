// native-lib: the packet codec behind the native methods of com.pelmezo.freevpn.Utils.
// A "header" is 8 bytes: destination IPv4 address, destination port, source port, big-endian.
// Every packet built here goes to the device, at the interface address LOCAL_ADDRESS.
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#include <string>
#include <vector>

static const uint8_t LOCAL_ADDRESS[4] = {10, 0, 0, 2};
static const char *LOCAL_ADDRESS_TEXT = "10.0.0.2";
static const int IP_HEADER = 20;
static const int TCP_HEADER = 20;
static const int UDP_HEADER = 8;

// The elements of a Java byte array, written back when it goes out of scope.
class Bytes {
public:
    Bytes(JNIEnv *env, jbyteArray array, int len = -1) : env(env), array(array) {
        size = array == nullptr ? 0 : env->GetArrayLength(array);
        if (len >= 0 && len < size) {
            size = len;
        }
        data = array == nullptr ? nullptr : (uint8_t *) env->GetByteArrayElements(array, nullptr);
    }
    ~Bytes() {
        if (data != nullptr) {
            env->ReleaseByteArrayElements(array, (jbyte *) data, 0);
        }
    }
    uint8_t *data;
    int size;
private:
    JNIEnv *env;
    jbyteArray array;
};

static int get16(const uint8_t *p) { return p[0] << 8 | p[1]; }

static uint32_t get32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static void put16(uint8_t *p, int v) {
    p[0] = (uint8_t) (v >> 8);
    p[1] = (uint8_t) v;
}

static void put32(uint8_t *p, uint32_t v) {
    put16(p, (int) (v >> 16));
    put16(p + 2, (int) v);
}

static uint32_t sum(const uint8_t *p, int n, uint32_t s) {
    for (int i = 0; i + 1 < n; i += 2) {
        s += get16(p + i);
    }
    if (n & 1) {
        s += p[n - 1] << 8;
    }
    return s;
}

static int fold(uint32_t s) {
    while (s >> 16) {
        s = (s & 0xffff) + (s >> 16);
    }
    return ~s & 0xffff;
}

// The header length of a whole IPv4 packet within len bytes, or 0 when it is not one.
static int ipHeader(const uint8_t *p, int len) {
    if (len < IP_HEADER || (p[0] >> 4) != 4) {
        return 0;
    }
    int ihl = (p[0] & 0x0f) * 4;
    int total = get16(p + 2);
    return ihl >= IP_HEADER && ihl <= total && total <= len ? ihl : 0;
}

// Fills the header from a packet whose transport header starts at ihl.
static void fillHeader(const uint8_t *p, int ihl, uint8_t *header) {
    memcpy(header, p + 16, 4);
    memcpy(header + 4, p + ihl + 2, 2);
    memcpy(header + 6, p + ihl, 2);
}

// Writes the IPv4 header of a packet from the header's address to the device, and the
// transport's checksum at offset check of the transport header.
static void seal(std::vector<uint8_t> &p, int proto, const uint8_t *header, int check) {
    int total = (int) p.size();
    p[0] = 0x45;
    put16(&p[2], total);
    p[6] = 0x40;
    p[8] = 64;
    p[9] = (uint8_t) proto;
    memcpy(&p[12], header, 4);
    memcpy(&p[16], LOCAL_ADDRESS, 4);
    put16(&p[10], fold(sum(&p[0], IP_HEADER, 0)));

    uint8_t pseudo[12] = {0};
    memcpy(pseudo, &p[12], 8);
    pseudo[9] = (uint8_t) proto;
    put16(pseudo + 10, total - IP_HEADER);
    int checksum = fold(sum(&p[IP_HEADER], total - IP_HEADER, sum(pseudo, 12, 0)));
    put16(&p[IP_HEADER + check], proto == 17 && checksum == 0 ? 0xffff : checksum);
}

static jint copyOut(JNIEnv *env, const std::vector<uint8_t> &p, jbyteArray packet) {
    env->SetByteArrayRegion(packet, 0, (jsize) p.size(), (const jbyte *) p.data());
    return (jint) p.size();
}

// Reads the name at pos of a DNS message, following compression pointers, and writes its labels,
// ended by a 0, to out when out is given. Returns the position after the name, or -1.
static int readName(const uint8_t *m, int n, int pos, uint8_t *out, int cap) {
    int next = -1;
    int written = 0;
    int jumps = 0;
    while (true) {
        if (pos >= n) {
            return -1;
        }
        int l = m[pos];
        if ((l & 0xc0) == 0xc0) {
            if (pos + 1 >= n || ++jumps > 64) {
                return -1;
            }
            if (next < 0) {
                next = pos + 2;
            }
            pos = (l & 0x3f) << 8 | m[pos + 1];
            continue;
        }
        if ((l & 0xc0) != 0 || pos + 1 + l > n) {
            return -1;
        }
        if (out != nullptr) {
            if (written + l + 2 > cap) {
                return -1;
            }
            memcpy(out + written, m + pos, l + 1);
            written += l + 1;
        }
        pos += l + 1;
        if (l == 0) {
            break;
        }
    }
    return next < 0 ? pos : next;
}

extern "C" {

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_gpn(JNIEnv *env, jclass, jbyteArray packet, jint len) {
    Bytes p(env, packet, len);
    return ipHeader(p.data, p.size) ? p.data[9] : 0;
}

JNIEXPORT void JNICALL
Java_com_pelmezo_freevpn_Utils_gpo(JNIEnv *env, jclass, jbyteArray packet, jint len, jbyteArray header) {
    Bytes p(env, packet, len);
    Bytes h(env, header);
    int ihl = ipHeader(p.data, p.size);
    if (ihl && p.size >= ihl + 4 && h.size >= 8) {
        fillHeader(p.data, ihl, h.data);
    }
}

JNIEXPORT jstring JNICALL
Java_com_pelmezo_freevpn_Utils_gso(JNIEnv *env, jclass, jbyteArray header, jint len) {
    Bytes h(env, header, len);
    if (h.size < 8) {
        return env->NewStringUTF("");
    }
    char key[40];
    snprintf(key, sizeof key, "%u.%u.%u.%u:%d:%d", h.data[0], h.data[1], h.data[2], h.data[3],
             get16(h.data + 4), get16(h.data + 6));
    return env->NewStringUTF(key);
}

JNIEXPORT jboolean JNICALL
Java_com_pelmezo_freevpn_Utils_ids(JNIEnv *env, jclass, jbyteArray packet, jint len) {
    Bytes p(env, packet, len);
    int ihl = ipHeader(p.data, p.size);
    return ihl && p.data[9] == 17 && p.size >= ihl + UDP_HEADER && get16(p.data + ihl + 2) == 53;
}

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_pdfc(JNIEnv *env, jclass, jbyteArray packet, jint len,
                                    jbyteArray payload, jbyteArray header) {
    Bytes p(env, packet, len);
    int ihl = ipHeader(p.data, p.size);
    if (!ihl || p.data[9] != 17 || get16(p.data + 2) < ihl + UDP_HEADER) {
        return 0;
    }
    int n = get16(p.data + 2) - ihl - UDP_HEADER;
    int udpLen = get16(p.data + ihl + 4) - UDP_HEADER;
    if (udpLen >= 0 && udpLen < n) {
        n = udpLen;
    }
    Bytes h(env, header);
    if (h.size >= 8) {
        fillHeader(p.data, ihl, h.data);
    }
    env->SetByteArrayRegion(payload, 0, n, (const jbyte *) p.data + ihl + UDP_HEADER);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_pdfs(JNIEnv *env, jclass, jbyteArray payload, jint len,
                                    jbyteArray header, jbyteArray packet) {
    Bytes h(env, header);
    std::vector<uint8_t> p(IP_HEADER + UDP_HEADER + len);
    memcpy(&p[IP_HEADER], h.data + 4, 4);
    put16(&p[IP_HEADER + 4], UDP_HEADER + len);
    env->GetByteArrayRegion(payload, 0, len, (jbyte *) &p[IP_HEADER + UDP_HEADER]);
    seal(p, 17, h.data, 6);
    return copyOut(env, p, packet);
}

JNIEXPORT jboolean JNICALL
Java_com_pelmezo_freevpn_Utils_pdp(JNIEnv *env, jclass, jbyteArray packet, jint len,
                                   jbyteArray hostname, jintArray answer) {
    Bytes p(env, packet, len);
    int ihl = ipHeader(p.data, p.size);
    if (!ihl || p.data[9] != 17) {
        return false;
    }
    const uint8_t *m = p.data + ihl + UDP_HEADER;
    int n = get16(p.data + 2) - ihl - UDP_HEADER;
    if (n < 12 || (m[2] & 0x80) == 0 || get16(m + 4) < 1) {
        return false;
    }
    Bytes name(env, hostname);
    int pos = readName(m, n, 12, name.data, name.size);
    for (int q = 1; pos >= 0 && q < get16(m + 4); q++) {
        pos = readName(m, n, pos + 4, nullptr, 0);
    }
    if (pos < 0) {
        return false;
    }
    pos += 4;

    jint found[10] = {0};
    int count = 0;
    for (int a = 0; a < get16(m + 6); a++) {
        pos = readName(m, n, pos, nullptr, 0);
        if (pos < 0 || pos + 10 > n) {
            return false;
        }
        int type = get16(m + pos);
        int rdLength = get16(m + pos + 8);
        pos += 10;
        if (pos + rdLength > n) {
            return false;
        }
        if (type == 1 && rdLength == 4 && count < 9) {
            found[1 + count++] = (jint) get32(m + pos);
        }
        pos += rdLength;
    }
    env->SetIntArrayRegion(answer, 0, env->GetArrayLength(answer) < 10 ? env->GetArrayLength(answer) : 10, found);
    return true;
}

JNIEXPORT jstring JNICALL
Java_com_pelmezo_freevpn_Utils_cqn(JNIEnv *env, jclass, jbyteArray hostname, jint pos) {
    Bytes h(env, hostname);
    std::string name;
    while (pos >= 0 && pos < h.size && h.data[pos] != 0 && pos + 1 + h.data[pos] <= h.size) {
        if (!name.empty()) {
            name += '.';
        }
        name.append((const char *) h.data + pos + 1, h.data[pos]);
        pos += 1 + h.data[pos];
    }
    return env->NewStringUTF(name.c_str());
}

JNIEXPORT jstring JNICALL
Java_com_pelmezo_freevpn_Utils_i2i(JNIEnv *env, jclass, jint ip) {
    char text[16];
    uint32_t v = (uint32_t) ip;
    snprintf(text, sizeof text, "%u.%u.%u.%u", v >> 24, (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
    return env->NewStringUTF(text);
}

JNIEXPORT jstring JNICALL
Java_com_pelmezo_freevpn_Utils_glis(JNIEnv *env, jclass, jobject) {
    return env->NewStringUTF(LOCAL_ADDRESS_TEXT);
}

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_gihl(JNIEnv *, jclass) {
    return IP_HEADER;
}

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_gthl(JNIEnv *, jclass) {
    return TCP_HEADER;
}

JNIEXPORT jint JNICALL
Java_com_pelmezo_freevpn_Utils_cam(JNIEnv *env, jclass, jbyteArray data, jint len, jbyteArray header,
                                   jint flags, jintArray seqAck, jbyteArray packet, jobject) {
    if (flags == 0) {
        return 0;
    }
    Bytes h(env, header);
    jint numbers[4];
    env->GetIntArrayRegion(seqAck, 0, 4, numbers);
    std::vector<uint8_t> p(IP_HEADER + TCP_HEADER + len);
    uint8_t *t = &p[IP_HEADER];
    memcpy(t, h.data + 4, 4);
    put32(t + 4, (uint32_t) numbers[0] + (uint32_t) numbers[2]);
    put32(t + 8, (uint32_t) numbers[1] + (uint32_t) numbers[3]);
    t[12] = (TCP_HEADER / 4) << 4;
    t[13] = (uint8_t) flags;
    put16(t + 14, 0xffff);
    if (len > 0) {
        env->GetByteArrayRegion(data, 0, len, (jbyte *) t + TCP_HEADER);
    }
    seal(p, 6, h.data, 16);
    return copyOut(env, p, packet);
}

JNIEXPORT jboolean JNICALL
Java_com_pelmezo_freevpn_Utils_gtf(JNIEnv *env, jclass, jbyteArray packet, jint len, jintArray fields) {
    Bytes p(env, packet, len);
    int ihl = ipHeader(p.data, p.size);
    if (!ihl || p.data[9] != 6) {
        return false;
    }
    int total = get16(p.data + 2);
    const uint8_t *t = p.data + ihl;
    if (total < ihl + TCP_HEADER || (t[12] >> 4) * 4 < TCP_HEADER || ihl + (t[12] >> 4) * 4 > total) {
        return false;
    }
    int offset = ihl + (t[12] >> 4) * 4;
    jint values[5] = {(jint) get32(t + 4), (jint) get32(t + 8), total - offset, t[13], offset};
    env->SetIntArrayRegion(fields, 0, 5, values);
    return true;
}

JNIEXPORT void JNICALL
Java_com_pelmezo_freevpn_Utils_e(JNIEnv *env, jclass, jbyteArray data, jint len, jint a, jbyte b, jobject) {
    Bytes p(env, data, len);
    for (int i = 0; i < p.size; i++) {
        p.data[i] = (uint8_t) ((p.data[i] ^ (uint8_t) b) + a);
    }
}

JNIEXPORT void JNICALL
Java_com_pelmezo_freevpn_Utils_d(JNIEnv *env, jclass, jbyteArray data, jint len, jint a, jbyte b, jobject) {
    Bytes p(env, data, len);
    for (int i = 0; i < p.size; i++) {
        p.data[i] = (uint8_t) ((uint8_t) (p.data[i] - a) ^ (uint8_t) b);
    }
}

}
