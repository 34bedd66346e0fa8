// The native SSDP engine (libnative-lib) behind com.jalleza.ssdptester.SSDPTestMgr's native methods.
// It keeps the settings and their stored value lists, sends and receives SSDP packets on the
// Wi-Fi address that SSDPTestMgr hands it, and queues notifications for SSDPTestMgr.UIProcessing.
// The constants match those at the top of SSDPTestMgr.java.

#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <unistd.h>
#include <algorithm>
#include <cerrno>
#include <cstring>
#include <deque>
#include <fstream>
#include <mutex>
#include <string>
#include <vector>

namespace {

enum { E_SNT_DIAG_MSG = 2, E_SNT_REPORT_PKT = 3 };
enum { E_SDT_ERROR = 1, E_SDT_WARNING = 2, E_SDT_INFO = 3 };
enum {
    E_SVT_SERVICE_NAME = 1, E_SVT_SERVICE_TYPE, E_SVT_SERVICE_DESC_URL, E_SVT_MAX_WAIT_TIME,
    E_SVT_MAX_AGE, E_SVT_SEND_ALIVE, E_SVT_SEND_BYEBYE, E_SVT_REPLY_TO_MSEARCH,
    E_SVT_REPLY_FILTER_ON, E_SVT_REPLY_IP_ADDR_FILTER, E_SVT_NR_OF_SEARCH_PACKETS,
    E_SVT_PACKET_CACHE_SIZE, E_SVT_SOUND_EFFECTS_ON, E_SVT_LISTEN, E_SVT_SEND, E_SVT_SAVE_VALUES
};
enum { E_VOT_DELETE = 1 };
enum { E_NCT_NONE = 0, E_NCT_WIFI = 1 };
enum { E_RC_OK = 0, E_RC_ERROR = 1 };

const char *SSDP_GROUP = "239.255.255.250";
const int SSDP_PORT = 1900;
const char *SAVE_FILE = "/ssdp_settings.txt";

struct Notification {
    int type;
    std::string strings[2];
    int ints[4];
};

struct Engine {
    std::string appName, path;
    // Every setting as text, indexed by its value type (E_SVT_SERVICE_NAME .. E_SVT_SOUND_EFFECTS_ON);
    // the switches and the cache size hold "0", "1" or a number.
    std::string values[E_SVT_LISTEN];
    std::vector<std::string> stored[E_SVT_LISTEN];
    int connectionType = E_NCT_NONE;
    std::string ipAddress;
    bool listening = false;
    bool suspended = false;
    int listenSocket = -1;
    int sendSocket = -1;
    std::deque<Notification> notifications;
};

std::mutex engineLock;
Engine *engine = nullptr;

// A setting with a value and a stored list (E_SVT_SERVICE_NAME .. E_SVT_SOUND_EFFECTS_ON).
bool isSetting(int type) {
    return type >= E_SVT_SERVICE_NAME && type < E_SVT_LISTEN;
}

bool isTextValue(int type) {
    return (type >= E_SVT_SERVICE_NAME && type <= E_SVT_MAX_AGE)
        || type == E_SVT_REPLY_IP_ADDR_FILTER || type == E_SVT_NR_OF_SEARCH_PACKETS;
}

bool isIntValue(int type) {
    return (type >= E_SVT_SEND_ALIVE && type <= E_SVT_REPLY_FILTER_ON)
        || type == E_SVT_PACKET_CACHE_SIZE || type == E_SVT_SOUND_EFFECTS_ON;
}

const char *valueName(int type) {
    switch (type) {
        case E_SVT_SERVICE_TYPE: return "Service Type";
        case E_SVT_SERVICE_DESC_URL: return "Service Description URL";
        case E_SVT_MAX_WAIT_TIME: return "Max Wait Time (MX)";
        case E_SVT_MAX_AGE: return "Max Age";
        case E_SVT_REPLY_IP_ADDR_FILTER: return "Filter Source IP Address";
        case E_SVT_NR_OF_SEARCH_PACKETS: return "Number of Search Packets";
        default: return "Service Name";
    }
}

std::string toString(JNIEnv *env, jstring str) {
    std::string result;
    if (str != nullptr) {
        const char *chars = env->GetStringUTFChars(str, nullptr);
        result = chars;
        env->ReleaseStringUTFChars(str, chars);
    }
    return result;
}

void queueDiag(int severity, const std::string &message, const std::string &details) {
    Notification n = {E_SNT_DIAG_MSG, {}, {}};
    n.strings[0] = severity == E_SDT_ERROR ? "Error: " : severity == E_SDT_WARNING ? "Warning: " : "";
    n.strings[0] += message;
    if (!details.empty())
        n.strings[0] += " " + details;
    engine->notifications.push_back(n);
}

void queuePacket(const std::string &packet, const sockaddr_in &peer, bool sent) {
    char address[INET_ADDRSTRLEN] = "";
    inet_ntop(AF_INET, &peer.sin_addr, address, sizeof(address));
    Notification n = {E_SNT_REPORT_PKT, {packet, address}, {0, 0, ntohs(peer.sin_port), sent ? 1 : 0}};
    engine->notifications.push_back(n);
}

bool isPositiveNumber(const std::string &value) {
    if (value.empty() || value.size() > 9)
        return false;
    for (char c : value)
        if (c < '0' || c > '9')
            return false;
    return std::stoi(value) > 0;
}

bool isValid(int type, const std::string &value) {
    in_addr address;
    switch (type) {
        case E_SVT_MAX_WAIT_TIME:
        case E_SVT_MAX_AGE:
        case E_SVT_NR_OF_SEARCH_PACKETS:
            return isPositiveNumber(value);
        case E_SVT_REPLY_IP_ADDR_FILTER:
            return inet_pton(AF_INET, value.c_str(), &address) == 1;
        case E_SVT_SERVICE_TYPE:
        case E_SVT_SERVICE_DESC_URL:
            return !value.empty();
        default:
            return false;
    }
}

// Saved as lines "S<tab>type<tab>value" for a setting and "L<tab>type<tab>value" for a stored value.
int saveValues() {
    std::ofstream file(engine->path + SAVE_FILE, std::ios::trunc);
    for (int type = E_SVT_SERVICE_NAME; type < E_SVT_LISTEN; ++type) {
        file << "S\t" << type << '\t' << engine->values[type] << '\n';
        for (const std::string &value : engine->stored[type])
            file << "L\t" << type << '\t' << value << '\n';
    }
    file.close();
    return file ? E_RC_OK : E_RC_ERROR;
}

void loadValues() {
    std::ifstream file(engine->path + SAVE_FILE);
    std::string line;
    while (std::getline(file, line)) {
        size_t tab = line.find('\t', 2);
        if (line.size() < 3 || line[1] != '\t' || tab == std::string::npos)
            continue;
        int type = atoi(line.c_str() + 2);
        if (!isSetting(type))
            continue;
        if (line[0] == 'S')
            engine->values[type] = line.substr(tab + 1);
        else if (line[0] == 'L')
            engine->stored[type].push_back(line.substr(tab + 1));
    }
}

void closeSockets() {
    if (engine->listenSocket >= 0)
        close(engine->listenSocket);
    if (engine->sendSocket >= 0)
        close(engine->sendSocket);
    engine->listenSocket = engine->sendSocket = -1;
}

// The listen socket takes port 1900 and joins the SSDP group on the Wi-Fi address; the send socket,
// bound to that address on a port of its own, sends every packet through that interface and
// receives the unicast replies.
bool openSockets() {
    in_addr interface;
    if (engine->connectionType != E_NCT_WIFI
            || inet_pton(AF_INET, engine->ipAddress.c_str(), &interface) != 1) {
        queueDiag(E_SDT_ERROR, "Cannot listen: there is no Wi-Fi address.", "");
        return false;
    }
    ip_mreq membership = {};
    inet_pton(AF_INET, SSDP_GROUP, &membership.imr_multiaddr);
    membership.imr_interface = interface;
    sockaddr_in listenAddress = {};
    listenAddress.sin_family = AF_INET;
    listenAddress.sin_port = htons(SSDP_PORT);
    sockaddr_in sendAddress = {};
    sendAddress.sin_family = AF_INET;
    sendAddress.sin_addr = interface;
    int on = 1;
    engine->listenSocket = socket(AF_INET, SOCK_DGRAM, 0);
    engine->sendSocket = socket(AF_INET, SOCK_DGRAM, 0);
    if (engine->listenSocket < 0 || engine->sendSocket < 0
            || setsockopt(engine->listenSocket, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on)) != 0
            || bind(engine->listenSocket, (sockaddr *)&listenAddress, sizeof(listenAddress)) != 0
            || setsockopt(engine->listenSocket, IPPROTO_IP, IP_ADD_MEMBERSHIP, &membership, sizeof(membership)) != 0
            || bind(engine->sendSocket, (sockaddr *)&sendAddress, sizeof(sendAddress)) != 0
            || setsockopt(engine->sendSocket, IPPROTO_IP, IP_MULTICAST_IF, &interface, sizeof(interface)) != 0) {
        queueDiag(E_SDT_ERROR, "Cannot open the SSDP sockets:", strerror(errno));
        closeSockets();
        return false;
    }
    return true;
}

bool sendPacket(const std::string &packet, const sockaddr_in &to) {
    if (sendto(engine->sendSocket, packet.data(), packet.size(), 0, (const sockaddr *)&to, sizeof(to)) < 0) {
        queueDiag(E_SDT_ERROR, "Cannot send the packet:", strerror(errno));
        return false;
    }
    queuePacket(packet, to, true);
    return true;
}

std::string usn() {
    return engine->values[E_SVT_SERVICE_NAME] + "::" + engine->values[E_SVT_SERVICE_TYPE];
}

std::string server() {
    return "Android UPnP/1.1 " + engine->appName;
}

int send(bool search, bool alive, bool byeBye) {
    if (!engine->listening || engine->listenSocket < 0) {
        queueDiag(E_SDT_ERROR, "Cannot send: not listening.", "");
        return E_RC_ERROR;
    }
    sockaddr_in group = {};
    group.sin_family = AF_INET;
    group.sin_port = htons(SSDP_PORT);
    inet_pton(AF_INET, SSDP_GROUP, &group.sin_addr);
    std::string host = "HOST: " + std::string(SSDP_GROUP) + ":" + std::to_string(SSDP_PORT) + "\r\n";
    bool ok = true;
    if (search) {
        std::string packet = "M-SEARCH * HTTP/1.1\r\n" + host + "MAN: \"ssdp:discover\"\r\n"
            "MX: " + engine->values[E_SVT_MAX_WAIT_TIME] + "\r\nST: " + engine->values[E_SVT_SERVICE_TYPE] + "\r\n\r\n";
        for (int i = atoi(engine->values[E_SVT_NR_OF_SEARCH_PACKETS].c_str()); i > 0 && ok; --i)
            ok = sendPacket(packet, group);
    }
    if (alive)
        ok = ok && sendPacket("NOTIFY * HTTP/1.1\r\n" + host
            + "CACHE-CONTROL: max-age=" + engine->values[E_SVT_MAX_AGE] + "\r\nLOCATION: "
            + engine->values[E_SVT_SERVICE_DESC_URL] + "\r\nNT: " + engine->values[E_SVT_SERVICE_TYPE]
            + "\r\nNTS: ssdp:alive\r\nSERVER: " + server() + "\r\nUSN: " + usn() + "\r\n\r\n", group);
    if (byeBye)
        ok = ok && sendPacket("NOTIFY * HTTP/1.1\r\n" + host + "NT: " + engine->values[E_SVT_SERVICE_TYPE]
            + "\r\nNTS: ssdp:byebye\r\nUSN: " + usn() + "\r\n\r\n", group);
    return ok ? E_RC_OK : E_RC_ERROR;
}

// The value of a header line, found by its name in any case, or "" when the packet has none.
std::string header(const std::string &packet, const std::string &name) {
    size_t start = packet.find("\r\n");
    while (start != std::string::npos) {
        start += 2;
        size_t end = packet.find("\r\n", start);
        std::string line = packet.substr(start, end == std::string::npos ? end : end - start);
        if (line.size() > name.size() && line[name.size()] == ':'
                && strncasecmp(line.c_str(), name.c_str(), name.size()) == 0) {
            size_t first = line.find_first_not_of(" \t", name.size() + 1);
            size_t last = line.find_last_not_of(" \t");
            return first == std::string::npos ? "" : line.substr(first, last - first + 1);
        }
        start = end;
    }
    return "";
}

void handlePacket(const std::string &packet, const sockaddr_in &from) {
    queuePacket(packet, from, false);
    std::string st = header(packet, "ST");
    if (engine->values[E_SVT_REPLY_TO_MSEARCH] == "1" && packet.compare(0, 9, "M-SEARCH ") == 0
            && (st == engine->values[E_SVT_SERVICE_TYPE] || st == "ssdp:all")) {
        sendPacket("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + engine->values[E_SVT_MAX_AGE]
            + "\r\nEXT:\r\nLOCATION: " + engine->values[E_SVT_SERVICE_DESC_URL] + "\r\nSERVER: " + server()
            + "\r\nST: " + engine->values[E_SVT_SERVICE_TYPE] + "\r\nUSN: " + usn() + "\r\n\r\n", from);
    }
}

// Drains the socket; packets from the send socket's own address and port are the engine's own.
void receive(int sock, const sockaddr_in &own) {
    char buffer[8192];
    sockaddr_in from = {};
    socklen_t fromLength = sizeof(from);
    ssize_t length;
    while (sock >= 0 && (length = recvfrom(sock, buffer, sizeof(buffer), MSG_DONTWAIT,
                                           (sockaddr *)&from, &fromLength)) >= 0) {
        in_addr filter;
        bool looped = from.sin_addr.s_addr == own.sin_addr.s_addr && from.sin_port == own.sin_port;
        bool filtered = engine->values[E_SVT_REPLY_FILTER_ON] == "1"
            && (inet_pton(AF_INET, engine->values[E_SVT_REPLY_IP_ADDR_FILTER].c_str(), &filter) != 1
                || filter.s_addr != from.sin_addr.s_addr);
        if (!looped && !filtered)
            handlePacket(std::string(buffer, length), from);
        fromLength = sizeof(from);
    }
}

int setValue(int type, const std::string &value, int value1, int value2, int value3) {
    if (isTextValue(type)) {
        if (!isValid(type, value)) {
            queueDiag(E_SDT_ERROR, std::string("Invalid value for ") + valueName(type) + ":", value);
            return E_RC_ERROR;
        }
        engine->values[type] = value;
        std::vector<std::string> &list = engine->stored[type];
        list.erase(std::remove(list.begin(), list.end(), value), list.end());
        list.insert(list.begin(), value);
        return E_RC_OK;
    } else if (isIntValue(type)) {
        engine->values[type] = std::to_string(type == E_SVT_PACKET_CACHE_SIZE ? value1 : value1 != 0);
        return E_RC_OK;
    } else if (type == E_SVT_LISTEN) {
        if (value1 == 0) {
            closeSockets();
            engine->listening = false;
        } else if (!engine->listening) {
            engine->listening = engine->suspended || openSockets();
        }
        return engine->listening == (value1 != 0) ? E_RC_OK : E_RC_ERROR;
    } else if (type == E_SVT_SEND) {
        return send(value1 != 0, value2 != 0, value3 != 0);
    } else if (type == E_SVT_SAVE_VALUES) {
        return saveValues();
    }
    return E_RC_ERROR;
}

} // namespace

#define SSDP_METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_com_jalleza_ssdptester_SSDPTestMgr_##name

SSDP_METHOD(jint, create)(JNIEnv *env, jobject thiz, jstring appName, jstring path) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr)
        return E_RC_OK;
    engine = new Engine();
    engine->appName = toString(env, appName);
    engine->path = toString(env, path);
    engine->values[E_SVT_SERVICE_TYPE] = "upnp:rootdevice";
    engine->values[E_SVT_SERVICE_DESC_URL] = "http://localhost/description.xml";
    engine->values[E_SVT_MAX_WAIT_TIME] = "3";
    engine->values[E_SVT_MAX_AGE] = "1800";
    engine->values[E_SVT_NR_OF_SEARCH_PACKETS] = "1";
    engine->values[E_SVT_REPLY_IP_ADDR_FILTER] = "192.168.1.1";
    engine->values[E_SVT_PACKET_CACHE_SIZE] = "20000";
    for (int type : {E_SVT_SEND_ALIVE, E_SVT_SEND_BYEBYE, E_SVT_REPLY_TO_MSEARCH, E_SVT_REPLY_FILTER_ON,
                     E_SVT_SOUND_EFFECTS_ON})
        engine->values[type] = "0";
    loadValues();
    if (engine->values[E_SVT_SERVICE_NAME].empty()) {
        jmethodID getUUID = env->GetMethodID(env->GetObjectClass(thiz), "getUUID", "()[B");
        jbyteArray uuid = (jbyteArray)env->CallObjectMethod(thiz, getUUID);
        engine->values[E_SVT_SERVICE_NAME] = "uuid:";
        if (uuid != nullptr) {
            jbyte *bytes = env->GetByteArrayElements(uuid, nullptr);
            engine->values[E_SVT_SERVICE_NAME].append((const char *)bytes, env->GetArrayLength(uuid));
            env->ReleaseByteArrayElements(uuid, bytes, JNI_ABORT);
        }
    }
    return E_RC_OK;
}

SSDP_METHOD(jint, destroy)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr)
        return E_RC_ERROR;
    closeSockets();
    delete engine;
    engine = nullptr;
    return E_RC_OK;
}

SSDP_METHOD(void, doProcessing)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr && engine->listening && !engine->suspended) {
        sockaddr_in own = {};
        socklen_t ownLength = sizeof(own);
        getsockname(engine->sendSocket, (sockaddr *)&own, &ownLength);
        receive(engine->listenSocket, own);
        receive(engine->sendSocket, own);
    }
}

SSDP_METHOD(void, diag)(JNIEnv *env, jobject, jint severity, jstring message, jstring details) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr)
        queueDiag(severity, toString(env, message), toString(env, details));
}

SSDP_METHOD(jint, getNumberOfNotifications)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    return engine == nullptr ? 0 : (jint)engine->notifications.size();
}

SSDP_METHOD(jint, getNextNotificationType)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    return engine == nullptr || engine->notifications.empty() ? 0 : engine->notifications.front().type;
}

SSDP_METHOD(jbyteArray, getNextNotificationStringValue)(JNIEnv *env, jobject, jint index) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr || engine->notifications.empty() || index < 0 || index > 1)
        return nullptr;
    const std::string &value = engine->notifications.front().strings[index];
    jbyteArray bytes = env->NewByteArray(value.size());
    env->SetByteArrayRegion(bytes, 0, value.size(), (const jbyte *)value.data());
    return bytes;
}

SSDP_METHOD(jint, getNextNotificationIntValue)(JNIEnv *, jobject, jint index) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr || engine->notifications.empty() || index < 0 || index > 3)
        return 0;
    return engine->notifications.front().ints[index];
}

SSDP_METHOD(void, deleteNotification)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr && !engine->notifications.empty())
        engine->notifications.pop_front();
}

SSDP_METHOD(void, networkConnectionNotification)(JNIEnv *env, jobject, jint connectionType, jstring, jstring IPAddress, jboolean) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr) {
        engine->connectionType = connectionType;
        engine->ipAddress = toString(env, IPAddress);
    }
}

SSDP_METHOD(jstring, getStringValue)(JNIEnv *env, jobject, jint valueID, jint index) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr || !isSetting(valueID))
        return nullptr;
    if (index < 0)
        return env->NewStringUTF(engine->values[valueID].c_str());
    if ((size_t)index >= engine->stored[valueID].size())
        return nullptr;
    return env->NewStringUTF(engine->stored[valueID][index].c_str());
}

SSDP_METHOD(jint, getIntValue)(JNIEnv *, jobject, jint valueID) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr)
        return 0;
    if (valueID == E_SVT_LISTEN)
        return engine->listening ? 1 : 0;
    return isIntValue(valueID) ? atoi(engine->values[valueID].c_str()) : 0;
}

SSDP_METHOD(jint, setValue)(JNIEnv *env, jobject, jint valueID, jstring stringValue, jint value1, jint value2, jint value3) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr)
        return E_RC_ERROR;
    return setValue(valueID, toString(env, stringValue), value1, value2, value3);
}

SSDP_METHOD(jint, doOperationOnValue)(JNIEnv *, jobject, jint valueID, jint operation, jint index) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr || operation != E_VOT_DELETE || !isSetting(valueID)
            || index < 0 || (size_t)index >= engine->stored[valueID].size())
        return E_RC_ERROR;
    engine->stored[valueID].erase(engine->stored[valueID].begin() + index);
    return E_RC_OK;
}

SSDP_METHOD(jint, getNumberOfValues)(JNIEnv *, jobject, jint valueID) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine == nullptr || !isSetting(valueID))
        return 0;
    return (jint)engine->stored[valueID].size();
}

SSDP_METHOD(void, suspend)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr) {
        closeSockets();
        engine->suspended = true;
    }
}

SSDP_METHOD(void, resume)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    if (engine != nullptr && engine->suspended) {
        engine->suspended = false;
        if (engine->listening)
            engine->listening = openSockets();
    }
}

SSDP_METHOD(jboolean, suspended)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    return engine != nullptr && engine->suspended;
}
