// Stand-in for the project's cloud service (ServiceRentToken.asmx): its in-memory data and the work of each method.
package com.lannomex.bluetooth.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps apartments, managers, buildings, rooms, rents, door controls, the SMS account and patrol
 * data while the server runs, and answers each method with resultCode / message / data.
 * resultCode: 1 done, -2 token unknown or expired, -1 refused (message tells why).
 */
class CloudData {

    static final String HOUSE_NEW = "新增";
    static final String HOUSE_FREE = "空闲";
    static final String HOUSE_RENTED = "出租";
    static final String RENT_REGISTERED = "登记";
    static final String RENT_IN = "入住";
    static final String RENT_OUT = "退房";
    static final String SMS_NO = "smsno";
    static final String SMS_OK = "smsok";
    static final String LOGIN_ADMIN = "admin";
    static final String LOGIN_USER = "user";

    static final long TOKEN_HOURS = 8;
    static final int SMS_FREE_ON_OPEN = 100;

    /** The seeded apartment and its admin login. */
    static final String SEED_APARTID = "1";
    static final String SEED_LOGIN = "admin";
    static final String SEED_PASS = "123456";
    static final String SEED_NAME = "演示公寓";
    static final String SEED_APARTKEY = "5A3C";
    /** The lock admin password (ApartPass) the app logs in to the apartment's locks with. */
    static final String SEED_APARTPASS = "802615";

    private static final String KEY_CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    static class Reply {
        final int code;
        final String message;
        final String data;

        Reply(int code, String message, String data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    static class Apart {
        String id, login, pass, name, content = "", key, lockPass, sms = SMS_NO, rom = "", remark = "";
        Date smsCreated;
        int smsFree, smsUsed;
    }

    static class Manager {
        long id;
        String apartId, userName, pwd, realName, remark;
        Date created;
    }

    static class Building {
        String id, apartId, name;
        byte buildKey;
    }

    static class Room {
        String id, apartId, buildingId, houseNo, info, remark, lockKey, state;
        int lockType, rentCount, roomKey;
        byte floorKey;
    }

    static class Rent {
        String id, houseId, customerId, name, cardId, mobile, loginName, pass, openPass, cash, state, remark;
        Date start, end, exitTime;
        boolean freeze;
    }

    static class Door {
        long mid;
        String apartId, name, content, mac = "";
        Byte roomBuild;
        byte roomFloor;
    }

    static class Patrol {
        String apartId, roomNo, userName;
        long para;
        Date writeTime, sendTime;
    }

    static class Session {
        String token, apartId, loginType, loginUser;
        long userId;
        Date expires;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final List<Apart> aparts = new ArrayList<>();
    private final List<Manager> managers = new ArrayList<>();
    private final List<Building> buildings = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    private final List<Rent> rents = new ArrayList<>();
    private final List<Door> doors = new ArrayList<>();
    private final List<Patrol> patrols = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextId;

    CloudData() {
        reset();
    }

    /** Drops everything and seeds one apartment with its admin login. */
    synchronized void reset() {
        aparts.clear();
        managers.clear();
        buildings.clear();
        rooms.clear();
        rents.clear();
        doors.clear();
        patrols.clear();
        sessions.clear();
        nextId = 1000;
        Apart a = new Apart();
        a.id = SEED_APARTID;
        a.login = SEED_LOGIN;
        a.pass = SEED_PASS;
        a.name = SEED_NAME;
        a.key = SEED_APARTKEY;
        a.lockPass = SEED_APARTPASS;
        aparts.add(a);
    }

    /** Makes a token expired, as if its hours had run out. */
    synchronized void expireToken(String token) {
        Session s = sessions.get(token);
        if (s != null) s.expires = new Date(System.currentTimeMillis() - 1000);
    }

    /** Runs one method; null when the service has no such method. */
    synchronized Reply call(String method, Map<String, String> p) {
        if (method.equals("VerifyApart")) return verifyApart(p);

        Session s = session(p.get("verifydata"));
        if (s == null) return new Reply(-2, "登录已过期,请重新登录", "");
        switch (method) {
            case "GetHouseTypeList": return getHouseTypeList(s, p);
            case "AddHouseType": return addHouseType(s, p);
            case "DeleteHouseType": return deleteHouseType(s, p);
            case "GetHouseListForApart": return getHouseListForApart(s, p);
            case "GetHouseListForHouseid": return getHouseListForHouseid(s, p);
            case "AddHouseNew": return addHouseNew(s, p);
            case "AddHouseMor": return addHouseMor(s, p);
            case "UpdateHouse": return updateHouse(s, p);
            case "SetHouseLockType": return setHouseLockType(s, p);
            case "SetHouseInit": return setHouseInit(s, p);
            case "DeleteHouse": return deleteHouse(s, p);
            case "DoorControlGetListForApart": return doorList(s, p);
            case "DoorControlAddNew": return doorAdd(s, p);
            case "DoorControlDelete": return doorDelete(s, p);
            case "DoorControlInit": return doorInit(s, p);
            case "GetApartuserlist": return getApartuserList(s, p);
            case "AddApartuser": return addApartuser(s, p);
            case "UpdateApartuser": return updateApartuser(s, p);
            case "DeleteApartuser": return deleteApartuser(s, p);
            case "UpdateApartuserPwd": return updateApartuserPwd(s, p);
            case "ChangeApartPass": return changeApartPass(s, p);
            case "OpenSmsAccount": return openSmsAccount(s, p);
            case "GetSmsUserInfo": return getSmsUserInfo(s, p);
            case "SendPwdSmsOne": return sendPwdSmsOne(s, p);
            case "GetRentHouseList": return getRentHouseList(s, p);
            case "AddRentin": return addRent(s, p, RENT_REGISTERED, false);
            case "AddRentinNetwork": return addRent(s, p, RENT_IN, false);
            case "AddRentinNetLock": return addRent(s, p, RENT_IN, true);
            case "UpdateRent": return updateRent(s, p);
            case "SetRentExit": return rentExit(s, p, false);
            case "SetRentExitNetlock": return rentExit(s, p, true);
            case "SetRentTime": return rentTime(s, p, false);
            case "SetRentTimeNetlock": return rentTime(s, p, true);
            case "UpdateRentPass": return rentPass(s, p);
            case "SetOpenpassNetlock": return rentOpenPass(s, p);
            case "SetRentFreeze": return rentFreeze(s, p);
            case "GetHouseListForBroadcast": return getHouseListForBroadcast(s, p);
            case "UpdateBroadcastData": return updateBroadcastData(s, p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- login

    private Reply verifyApart(Map<String, String> p) {
        String login = arg(p, "loginstr").trim();
        String pass = arg(p, "pass");
        Session s = null;
        for (Apart a : aparts) {
            if (a.login.equals(login) && a.pass.equals(pass)) {
                s = newSession(a.id, LOGIN_ADMIN, login, 0);
            }
        }
        if (s == null) {
            for (Manager m : managers) {
                if (m.userName.equals(login) && m.pwd.equals(pass)) {
                    s = newSession(m.apartId, LOGIN_USER, login, m.id);
                }
            }
        }
        if (s == null) return fail("用户名或密码错误");
        Apart a = apart(s.apartId);
        Map<String, Object> ap = new LinkedHashMap<>();
        ap.put("ApartId", a.id);
        ap.put("ApartLogin", a.login);
        ap.put("ApartPass", a.lockPass);
        ap.put("ApartName", a.name);
        ap.put("ApartContent", a.content);
        ap.put("ApartKey", a.key);
        ap.put("Apartsms", a.sms);
        ap.put("ApartRom", a.rom);
        ap.put("ApartRemark", a.remark);
        ap.put("LoginType", s.loginType);
        ap.put("LoginUserid", s.userId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("loginUser", s.loginUser);
        result.put("Expires", fmt(s.expires));
        result.put("token", s.token);
        result.put("loginApart", ap);
        return ok("登录成功", gson.toJson(result));
    }

    private Session newSession(String apartId, String type, String login, long userId) {
        Session s = new Session();
        s.token = randomKey(32);
        s.apartId = apartId;
        s.loginType = type;
        s.loginUser = login;
        s.userId = userId;
        s.expires = new Date(System.currentTimeMillis() + TOKEN_HOURS * 3600 * 1000);
        sessions.put(s.token, s);
        return s;
    }

    private Session session(String token) {
        if (token == null) return null;
        Session s = sessions.get(token.trim());
        if (s == null) return null;
        if (s.expires.getTime() <= System.currentTimeMillis()) {
            sessions.remove(s.token);
            return null;
        }
        return s;
    }

    // ---------------------------------------------------------------- buildings

    private Reply getHouseTypeList(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        List<Object> list = new ArrayList<>();
        for (Building b : buildings) {
            if (!b.apartId.equals(s.apartId)) continue;
            int free = 0, rented = 0, notInit = 0;
            for (Room r : rooms) {
                if (!r.buildingId.equals(b.id)) continue;
                if (r.state.equals(HOUSE_RENTED)) rented++;
                else if (r.state.equals(HOUSE_FREE)) free++;
                else notInit++;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ApartId", b.apartId);
            m.put("TypeId", b.id);
            m.put("HouseType", b.name);
            m.put("NotRentNum", free);
            m.put("Rentnum", rented);
            m.put("NotInitNum", notInit);
            m.put("Buildkey", b.buildKey);
            list.add(m);
        }
        return ok("", gson.toJson(list));
    }

    private Reply addHouseType(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        String name = arg(p, "typename").trim();
        if (name.length() == 0) return fail("楼栋名称不能为空");
        if (buildingByName(s.apartId, name) != null) return fail("楼栋已存在:" + name);
        int key = 1;
        while (key <= Byte.MAX_VALUE && buildingByKey(s.apartId, (byte) key) != null) key++;
        if (key > Byte.MAX_VALUE) return fail("楼栋数量已满");
        Building b = new Building();
        b.id = newId();
        b.apartId = s.apartId;
        b.name = name;
        b.buildKey = (byte) key;
        buildings.add(b);
        return ok("楼栋已添加", b.id);
    }

    private Reply deleteHouseType(Session s, Map<String, String> p) {
        Building b = building(s, arg(p, "typeid"));
        if (b == null) return fail("楼栋不存在");
        for (Room r : rooms) {
            if (r.buildingId.equals(b.id)) return fail("楼栋内还有房间,不能删除");
        }
        buildings.remove(b);
        return ok("楼栋已删除", "");
    }

    // ---------------------------------------------------------------- rooms

    private Reply getHouseListForApart(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Building b = buildingByName(s.apartId, arg(p, "housetype").trim());
        if (b == null) return fail("楼栋不存在");
        List<Object> list = new ArrayList<>();
        for (Room r : roomsOf(b)) list.add(houseJson(r));
        return ok("", gson.toJson(list));
    }

    /** houseid is a room's HouseId or the lock key the app read from its lock. */
    private Reply getHouseListForHouseid(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        String id = arg(p, "houseid").trim();
        List<Object> list = new ArrayList<>();
        for (Room r : rooms) {
            if (r.apartId.equals(s.apartId) && (r.id.equals(id) || r.lockKey.equals(id))) list.add(houseJson(r));
        }
        return ok("", gson.toJson(list));
    }

    private Reply addHouseNew(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Building b = buildingByName(s.apartId, arg(p, "type").trim());
        if (b == null) return fail("楼栋不存在");
        String no = arg(p, "houseno").trim();
        if (no.length() == 0) return fail("房号不能为空");
        if (roomByNo(b, no) != null) return fail("房号已存在:" + no);
        Integer floor = parseInt(arg(p, "floor"));
        if (floor == null || floor < 1 || floor > Byte.MAX_VALUE) return fail("楼层无效");
        String state = arg(p, "rent").trim();
        if (state.length() == 0) state = HOUSE_NEW;
        if (!state.equals(HOUSE_NEW) && !state.equals(HOUSE_FREE)) return fail("新房间状态无效:" + state);
        Room r = newRoom(b, no, floor, arg(p, "info").trim(), arg(p, "remark").trim());
        r.state = state;
        return ok("房间已添加", r.id);
    }

    /** Rooms title + floor + two-digit number, for each floor in floor1..floor2 and number in house1..house2. */
    private Reply addHouseMor(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Building b = buildingByName(s.apartId, arg(p, "type").trim());
        if (b == null) return fail("楼栋不存在");
        Integer f1 = parseInt(arg(p, "floor1")), f2 = parseInt(arg(p, "floor2"));
        Integer h1 = parseInt(arg(p, "house1")), h2 = parseInt(arg(p, "house2"));
        if (f1 == null || f2 == null || f1 < 1 || f1 > f2 || f2 > Byte.MAX_VALUE) return fail("楼层范围无效");
        if (h1 == null || h2 == null || h1 < 1 || h1 > h2 || h2 > 99) return fail("房号范围无效");
        String title = arg(p, "title").trim();
        String info = arg(p, "info").trim();
        int added = 0;
        for (int f = f1; f <= f2; f++) {
            for (int h = h1; h <= h2; h++) {
                String no = title + f + String.format("%02d", h);
                if (roomByNo(b, no) != null) continue;
                newRoom(b, no, f, info, "").state = HOUSE_NEW;
                added++;
            }
        }
        if (added == 0) return fail("房间都已存在");
        return ok(String.format("已添加%d间房", added), String.valueOf(added));
    }

    private Reply updateHouse(Session s, Map<String, String> p) {
        Room r = room(s, arg(p, "houseid"));
        if (r == null) return fail("房间不存在");
        Building b = buildingByName(s.apartId, arg(p, "type").trim());
        if (b == null) return fail("楼栋不存在");
        String no = arg(p, "houseno").trim();
        if (no.length() == 0) return fail("房号不能为空");
        Room same = roomByNo(b, no);
        if (same != null && same != r) return fail("房号已存在:" + no);
        r.buildingId = b.id;
        r.houseNo = no;
        r.info = arg(p, "info").trim();
        r.remark = arg(p, "remark").trim();
        return ok("房间已修改", "");
    }

    private Reply setHouseLockType(Session s, Map<String, String> p) {
        Room r = room(s, arg(p, "houseid"));
        if (r == null) return fail("房间不存在");
        String t = arg(p, "locktype").trim();
        if (!t.equals("0") && !t.equals("1")) return fail("锁类型无效:" + t);
        r.lockType = Integer.parseInt(t);
        return ok("锁类型已设置", "");
    }

    /** The room's lock is initialised: a new room (新增) is 空闲 from now on. */
    private Reply setHouseInit(Session s, Map<String, String> p) {
        Room r = room(s, arg(p, "houseid"));
        if (r == null) return fail("房间不存在");
        if (r.state.equals(HOUSE_NEW)) r.state = HOUSE_FREE;
        return ok("门锁已初始化", "");
    }

    private Reply deleteHouse(Session s, Map<String, String> p) {
        Room r = room(s, arg(p, "houseid"));
        if (r == null) return fail("房间不存在");
        if (r.state.equals(HOUSE_RENTED) || r.rentCount > 0) return fail("房间已出租,不能删除");
        rooms.remove(r);
        return ok("房间已删除", "");
    }

    private Room newRoom(Building b, String no, int floor, String info, String remark) {
        Room r = new Room();
        r.id = newId();
        r.apartId = b.apartId;
        r.buildingId = b.id;
        r.houseNo = no;
        r.info = info;
        r.remark = remark;
        r.floorKey = (byte) floor;
        r.lockKey = newLockKey();
        int key = 1;
        for (Room o : rooms) {
            if (o.apartId.equals(b.apartId) && o.roomKey >= key) key = o.roomKey + 1;
        }
        r.roomKey = key;
        rooms.add(r);
        return r;
    }

    private Map<String, Object> houseJson(Room r) {
        Building b = buildingOf(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("HouseId", r.id);
        m.put("HouseNo", r.houseNo);
        m.put("HouseInfo", r.info);
        m.put("HouseType", b.name);
        m.put("Lockkey", r.lockKey);
        m.put("Rent", r.state);
        m.put("HouseRemark", r.remark);
        m.put("Locktype", r.lockType);
        m.put("RentCount", r.rentCount);
        m.put("RoomKey", r.roomKey);
        m.put("BuildKey", b.buildKey);
        m.put("FloorKey", r.floorKey);
        return m;
    }

    // ---------------------------------------------------------------- door controls

    private Reply doorList(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        List<Object> list = new ArrayList<>();
        for (Door d : doors) {
            if (!d.apartId.equals(s.apartId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mid", d.mid);
            m.put("name", d.name);
            m.put("content", d.content);
            m.put("mac", d.mac);
            m.put("apartid", d.apartId);
            m.put("roombuild", d.roomBuild);
            m.put("roomfloor", d.roomFloor);
            list.add(m);
        }
        return ok("", gson.toJson(list));
    }

    private Reply doorAdd(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        String name = arg(p, "name").trim();
        if (name.length() == 0) return fail("名称不能为空");
        Byte build = null;
        Integer b = parseInt(arg(p, "roombuild"));
        if (b != null) {
            if (b < 0 || b > Byte.MAX_VALUE || buildingByKey(s.apartId, b.byteValue()) == null) return fail("楼栋不存在");
            build = b.byteValue();
        }
        Integer floor = parseInt(arg(p, "roomfloor"));
        if (floor == null || floor < Byte.MIN_VALUE || floor > Byte.MAX_VALUE) return fail("楼层无效");
        Door d = new Door();
        d.mid = Long.parseLong(newId());
        d.apartId = s.apartId;
        d.name = name;
        d.content = arg(p, "content").trim();
        d.roomBuild = build;
        d.roomFloor = floor.byteValue();
        doors.add(d);
        return ok("门禁已添加", String.valueOf(d.mid));
    }

    private Reply doorDelete(Session s, Map<String, String> p) {
        Door d = door(s, arg(p, "mid"));
        if (d == null) return fail("门禁不存在");
        doors.remove(d);
        return ok("门禁已删除", "");
    }

    private Reply doorInit(Session s, Map<String, String> p) {
        Door d = door(s, arg(p, "mid"));
        if (d == null) return fail("门禁不存在");
        String mac = arg(p, "mac").trim();
        if (mac.length() == 0) return fail("MAC地址不能为空");
        d.mac = mac;
        return ok("门禁已初始化", "");
    }

    // ---------------------------------------------------------------- managers and passwords

    private Reply getApartuserList(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        if (!isAdmin(s)) return notAdmin();
        List<Object> list = new ArrayList<>();
        for (Manager m : managers) {
            if (!m.apartId.equals(s.apartId)) continue;
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("UserId", m.id);
            j.put("UserName", m.userName);
            j.put("UserPwd", "");
            j.put("CreateTime", fmt(m.created));
            j.put("ApartId", m.apartId);
            j.put("RealName", m.realName);
            j.put("UserRule", LOGIN_USER);
            j.put("Remark", m.remark);
            list.add(j);
        }
        return ok("", gson.toJson(list));
    }

    private Reply addApartuser(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        if (!isAdmin(s)) return notAdmin();
        String name = arg(p, "username").trim();
        String pwd = arg(p, "pwd").trim();
        if (name.length() == 0 || pwd.length() == 0) return fail("用户名和密码不能为空");
        if (loginTaken(name)) return fail("用户名已存在:" + name);
        Manager m = new Manager();
        m.id = Long.parseLong(newId());
        m.apartId = s.apartId;
        m.userName = name;
        m.pwd = pwd;
        m.realName = arg(p, "realname").trim();
        m.remark = arg(p, "remark").trim();
        m.created = new Date();
        managers.add(m);
        return ok("管家已添加", String.valueOf(m.id));
    }

    private Reply updateApartuser(Session s, Map<String, String> p) {
        if (!isAdmin(s)) return notAdmin();
        Manager m = manager(s, arg(p, "userid"));
        if (m == null) return fail("管家不存在");
        m.realName = arg(p, "realname").trim();
        m.remark = arg(p, "remark").trim();
        return ok("管家资料已修改", "");
    }

    private Reply deleteApartuser(Session s, Map<String, String> p) {
        if (!isAdmin(s)) return notAdmin();
        Manager m = manager(s, arg(p, "userid"));
        if (m == null) return fail("管家不存在");
        managers.remove(m);
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            Session o = it.next();
            if (o.loginType.equals(LOGIN_USER) && o.userId == m.id) it.remove();
        }
        return ok("管家已删除", "");
    }

    /** The admin sets any manager's password; a manager sets only his own. */
    private Reply updateApartuserPwd(Session s, Map<String, String> p) {
        Manager m = manager(s, arg(p, "userid"));
        if (m == null) return fail("管家不存在");
        if (!isAdmin(s) && m.id != s.userId) return fail("无权修改其他管家的密码");
        String pwd = arg(p, "pwd").trim();
        if (pwd.length() == 0) return fail("密码不能为空");
        m.pwd = pwd;
        return ok("密码已修改", "");
    }

    private Reply changeApartPass(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        if (!isAdmin(s)) return notAdmin();
        String pass = arg(p, "newpass").trim();
        if (pass.length() == 0) return fail("密码不能为空");
        apart(s.apartId).pass = pass;
        return ok("密码已修改", "");
    }

    // ---------------------------------------------------------------- SMS account

    private Reply openSmsAccount(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Apart a = apart(s.apartId);
        if (a.sms.equals(SMS_OK)) return fail("短信帐号已开通");
        a.sms = SMS_OK;
        a.smsCreated = new Date();
        a.smsFree = SMS_FREE_ON_OPEN;
        a.smsUsed = 0;
        return ok("短信帐号已开通", "");
    }

    private Reply getSmsUserInfo(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Apart a = apart(s.apartId);
        if (!a.sms.equals(SMS_OK)) return fail("短信帐号未开通");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserId", Long.parseLong(a.id));
        m.put("UserName", a.id);
        m.put("CreateTime", fmt(a.smsCreated));
        m.put("SmsFreeCount", a.smsFree);
        m.put("SmsUseCount", a.smsUsed);
        return ok("", gson.toJson(m));
    }

    private Reply sendPwdSmsOne(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Apart a = apart(s.apartId);
        if (!a.sms.equals(SMS_OK)) return fail("短信帐号未开通");
        if (a.smsFree <= 0) return fail("短信余量不足");
        String mobile = arg(p, "mobile").trim();
        if (!mobile.matches("\\d{11}")) return fail("手机号码无效:" + mobile);
        if (arg(p, "pwd").trim().length() == 0) return fail("密码不能为空");
        a.smsFree--;
        a.smsUsed++;
        return ok("短信已发送", mobile);
    }

    // ---------------------------------------------------------------- rents

    private Reply getRentHouseList(Session s, Map<String, String> p) {
        String key = arg(p, "lockKey").trim();
        Room r = null;
        for (Room o : rooms) {
            if (o.apartId.equals(s.apartId) && o.lockKey.equals(key)) r = o;
        }
        if (r == null) return fail("找不到该门锁的房间");
        List<Object> list = new ArrayList<>();
        for (Rent t : rents) {
            if (t.houseId.equals(r.id) && !t.state.equals(RENT_OUT)) list.add(rentJson(t));
        }
        return ok("", gson.toJson(list));
    }

    /** AddRentin (register only), AddRentinNetwork (checked in on the lock), AddRentinNetLock (net lock). */
    private Reply addRent(Session s, Map<String, String> p, String state, boolean netLock) {
        Room r = room(s, arg(p, "houseid"));
        if (r == null) return fail("房间不存在");
        if (netLock && r.lockType != 1) return fail("该房间不是联网锁");
        String name = arg(p, "username").trim();
        if (name.length() == 0) return fail("姓名不能为空");
        for (Rent t : rents) {
            if (t.houseId.equals(r.id) && !t.state.equals(RENT_OUT) && t.name.equals(name)) {
                return fail("该房间已有同名租客:" + name);
            }
        }
        String pass = arg(p, "loginpass").trim();
        if (pass.length() == 0) return fail("密码不能为空");
        Date start = parseDate(arg(p, "renttime1"));
        Date end = parseDate(arg(p, "renttime2"));
        if (start == null || end == null) return fail("租住时间无效");
        if (!end.after(start)) return fail("结束时间必须晚于开始时间");
        Rent t = new Rent();
        t.id = newRentId();
        t.houseId = r.id;
        t.customerId = newId();
        t.name = name;
        t.cardId = arg(p, "userid").trim();
        t.mobile = arg(p, "mobile").trim();
        t.loginName = arg(p, "loginname").trim();
        t.pass = pass;
        t.openPass = netLock ? arg(p, "openpass").trim() : pass;
        t.cash = arg(p, "rentmoney").trim();
        t.remark = arg(p, "remark").trim();
        t.state = state;
        t.start = start;
        t.end = end;
        rents.add(t);
        r.rentCount++;
        r.state = HOUSE_RENTED;
        return ok("租客已入住", t.id);
    }

    private Reply updateRent(Session s, Map<String, String> p) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        String name = arg(p, "username").trim();
        if (name.length() == 0) return fail("姓名不能为空");
        Date start = parseDate(arg(p, "renttime1"));
        Date end = parseDate(arg(p, "renttime2"));
        if (start == null || end == null) return fail("租住时间无效");
        if (!end.after(start)) return fail("结束时间必须晚于开始时间");
        t.name = name;
        t.cardId = arg(p, "userid").trim();
        t.mobile = arg(p, "mobile").trim();
        t.cash = arg(p, "rentmoney").trim();
        t.start = start;
        t.end = end;
        return ok("租客资料已修改", "");
    }

    /** Checks a rent out; the room's count drops and it is 空闲 again when no rent is left. */
    private Reply rentExit(Session s, Map<String, String> p, boolean netLock) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        Room r = roomById(t.houseId);
        if (netLock && r.lockType != 1) return fail("该房间不是联网锁");
        t.state = RENT_OUT;
        t.exitTime = new Date();
        if (r.rentCount > 0) r.rentCount--;
        if (r.rentCount == 0) r.state = HOUSE_FREE;
        return ok("退房成功", "");
    }

    private Reply rentTime(Session s, Map<String, String> p, boolean netLock) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        if (netLock && roomById(t.houseId).lockType != 1) return fail("该房间不是联网锁");
        Date end = parseDate(arg(p, "time2"));
        if (end == null) return fail("结束时间无效");
        if (!end.after(t.start)) return fail("结束时间必须晚于开始时间");
        t.end = end;
        return ok("续租成功", "");
    }

    private Reply rentPass(Session s, Map<String, String> p) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        String pwd = arg(p, "pwd").trim();
        if (pwd.length() == 0) return fail("密码不能为空");
        t.pass = pwd;
        t.openPass = pwd;
        return ok("密码已修改", "");
    }

    private Reply rentOpenPass(Session s, Map<String, String> p) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        if (roomById(t.houseId).lockType != 1) return fail("该房间不是联网锁");
        String pwd = arg(p, "openpass").trim();
        if (pwd.length() == 0) return fail("密码不能为空");
        t.openPass = pwd;
        return ok("开门密码已修改", "");
    }

    private Reply rentFreeze(Session s, Map<String, String> p) {
        Rent t = activeRent(s, arg(p, "rentid"));
        if (t == null) return fail("租客不存在或已退房");
        if (roomById(t.houseId).lockType != 1) return fail("该房间不是联网锁");
        String f = arg(p, "freeze").trim();
        if (!f.equals("true") && !f.equals("false")) return fail("参数无效:freeze");
        t.freeze = f.equals("true");
        return ok(t.freeze ? "已冻结" : "已解冻", "");
    }

    private Map<String, Object> rentJson(Rent t) {
        Room r = roomById(t.houseId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("RentId", t.id);
        m.put("HouseId", t.houseId);
        m.put("CustomerId", t.customerId);
        m.put("RentDateStart", fmt(t.start));
        m.put("RentDateEnd", fmt(t.end));
        m.put("HouseNo", r.houseNo);
        m.put("Housetype", buildingOf(r).name);
        m.put("CustName", t.name);
        m.put("CardId", t.cardId);
        m.put("Mobile", t.mobile);
        m.put("Pass", t.pass);
        m.put("Cach", t.cash);
        m.put("State", t.state);
        m.put("Freeze", t.freeze);
        m.put("OpenPass", t.openPass);
        return m;
    }

    // ---------------------------------------------------------------- lock patrol

    /** The building's rooms with the latest patrol record of each room number. */
    private Reply getHouseListForBroadcast(Session s, Map<String, String> p) {
        if (!ownApart(s, p)) return notOwn();
        Building b = buildingByName(s.apartId, arg(p, "housetype").trim());
        if (b == null) return fail("楼栋不存在");
        List<Object> list = new ArrayList<>();
        for (Room r : roomsOf(b)) {
            Patrol last = null;
            for (Patrol t : patrols) {
                if (t.apartId.equals(s.apartId) && t.roomNo.equals(r.houseNo)) last = t;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("IsFind", false);
            m.put("HouseId", r.id);
            m.put("HouseNo", r.houseNo);
            m.put("RoomVol", last == null ? 0L : last.para);
            if (last != null && last.writeTime != null) m.put("WriteTime", fmt(last.writeTime));
            m.put("Rent", r.state);
            m.put("WriteUser", last == null ? "" : last.userName);
            list.add(m);
        }
        return ok("", gson.toJson(list));
    }

    /** Stores the patrol records the app sends (JSON array of roomno, apartid, para, writetime, sendtime, username). */
    private Reply updateBroadcastData(Session s, Map<String, String> p) {
        JsonArray arr;
        try {
            arr = JsonParser.parseString(arg(p, "datajson")).getAsJsonArray();
        } catch (RuntimeException ex) {
            return fail("巡查数据格式错误");
        }
        List<Patrol> add = new ArrayList<>();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            Patrol t = new Patrol();
            t.apartId = str(o, "apartid");
            t.roomNo = str(o, "roomno");
            t.userName = str(o, "username");
            t.para = o.has("para") ? o.get("para").getAsLong() : 0;
            t.writeTime = parseDate(str(o, "writetime"));
            Date sent = parseDate(str(o, "sendtime"));
            t.sendTime = sent != null ? sent : new Date();
            if (!t.apartId.equals(s.apartId)) return fail("无权访问该公寓");
            if (t.roomNo.length() == 0) return fail("巡查数据缺少房号");
            add.add(t);
        }
        patrols.addAll(add);
        return ok(String.format("已上传%d条巡查记录", add.size()), String.valueOf(add.size()));
    }

    // ---------------------------------------------------------------- helpers

    private static String arg(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static Reply ok(String message, String data) {
        return new Reply(1, message, data);
    }

    private static Reply fail(String message) {
        return new Reply(-1, message, "");
    }

    private static Reply notOwn() {
        return fail("无权访问该公寓");
    }

    private static Reply notAdmin() {
        return fail("仅管理员可操作");
    }

    private static boolean isAdmin(Session s) {
        return s.loginType.equals(LOGIN_ADMIN);
    }

    private static boolean ownApart(Session s, Map<String, String> p) {
        return arg(p, "apartid").trim().equals(s.apartId);
    }

    private boolean loginTaken(String login) {
        for (Apart a : aparts) if (a.login.equals(login)) return true;
        for (Manager m : managers) if (m.userName.equals(login)) return true;
        return false;
    }

    private Apart apart(String id) {
        for (Apart a : aparts) if (a.id.equals(id)) return a;
        return null;
    }

    private Manager manager(Session s, String id) {
        for (Manager m : managers) {
            if (m.apartId.equals(s.apartId) && String.valueOf(m.id).equals(id.trim())) return m;
        }
        return null;
    }

    private Building building(Session s, String id) {
        for (Building b : buildings) if (b.apartId.equals(s.apartId) && b.id.equals(id.trim())) return b;
        return null;
    }

    private Building buildingByName(String apartId, String name) {
        for (Building b : buildings) if (b.apartId.equals(apartId) && b.name.equals(name)) return b;
        return null;
    }

    private Building buildingByKey(String apartId, byte key) {
        for (Building b : buildings) if (b.apartId.equals(apartId) && b.buildKey == key) return b;
        return null;
    }

    private Building buildingOf(Room r) {
        for (Building b : buildings) if (b.id.equals(r.buildingId)) return b;
        return null;
    }

    /** A building's rooms by floor, then house number. */
    private List<Room> roomsOf(Building b) {
        List<Room> list = new ArrayList<>();
        for (Room r : rooms) if (r.buildingId.equals(b.id)) list.add(r);
        list.sort((x, y) -> x.floorKey != y.floorKey ? x.floorKey - y.floorKey : x.houseNo.compareTo(y.houseNo));
        return list;
    }

    private Room room(Session s, String id) {
        for (Room r : rooms) if (r.apartId.equals(s.apartId) && r.id.equals(id.trim())) return r;
        return null;
    }

    private Room roomById(String id) {
        for (Room r : rooms) if (r.id.equals(id)) return r;
        return null;
    }

    private Room roomByNo(Building b, String no) {
        for (Room r : rooms) if (r.buildingId.equals(b.id) && r.houseNo.equals(no)) return r;
        return null;
    }

    private Rent activeRent(Session s, String id) {
        for (Rent t : rents) {
            if (t.id.equals(id.trim()) && !t.state.equals(RENT_OUT)) {
                Room r = roomById(t.houseId);
                if (r != null && r.apartId.equals(s.apartId)) return t;
            }
        }
        return null;
    }

    private Door door(Session s, String mid) {
        for (Door d : doors) if (d.apartId.equals(s.apartId) && String.valueOf(d.mid).equals(mid.trim())) return d;
        return null;
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private String randomKey(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return sb.toString();
    }

    /** 12 ASCII characters, as the lock stores its key (11/06 returns key[0..11]). */
    private String newLockKey() {
        while (true) {
            String k = randomKey(12);
            boolean used = false;
            for (Room r : rooms) if (r.lockKey.equals(k)) used = true;
            if (!used) return k;
        }
    }

    /** 12 characters; the app takes a 12-character data as the new rent id. */
    private String newRentId() {
        while (true) {
            String k = randomKey(12);
            boolean used = false;
            for (Rent t : rents) if (t.id.equals(k)) used = true;
            if (!used) return k;
        }
    }

    private static Integer parseInt(String v) {
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static String fmt(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    /** The app sends yyyy-MM-ddTHH:mm:ss, yyyy-MM-dd HH:mm:ss or yyyy-MM-ddTHH:mm. */
    static Date parseDate(String v) {
        String t = v.trim().replace('T', ' ');
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) return d;
        }
        return null;
    }
}
