#!/usr/bin/env python3
"""Stand-in for the app's own server (server_base_url, payment_base_url), which can't be had.

A small working replacement speaking the paths, fields and status codes that the app's calls use
(common/token/LoginApi.kt, common/tools/*Api.kt, systems/payapi/*, AlipayActivity.kt,
ui/home/AvatarUpload.kt). Everything lives in memory and is gone when it stops.
Tools, notices, plans and the check-in award come from data.json beside this file.

Mail can't be sent: each code it "sends" is printed to stdout as
    CODE sent to=<address> purpose=<purpose> code=<6 digits>
where a tester (or StandIns.codeSentTo in the tests) reads it.

Start: python3 stubs/server/server.py [port]      (port also from $PORT; default 8000)
Settings from the environment: ACCESS_TOKEN_TTL, REFRESH_TOKEN_TTL, CODE_TTL, CODE_INTERVAL (seconds).
Nothing the app sends makes a payment succeed: subscription/activate refuses an order that is not paid,
and only the test-only path test-only/pay-next-order (for the tests' own calls) makes an order paid.
"""

import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
import time
import struct
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.environ.get("STANDIN_DATA", os.path.join(HERE, "data.json")), encoding="utf-8") as f:
    DATA = json.load(f)
TOOLS = {t["id"]: t for t in DATA["tools"]}
PLANS = DATA["plans"]

ACCESS_TTL = int(os.environ.get("ACCESS_TOKEN_TTL", 24 * 3600))
REFRESH_TTL = int(os.environ.get("REFRESH_TOKEN_TTL", 30 * 24 * 3600))
CODE_TTL = int(os.environ.get("CODE_TTL", 600))
CODE_INTERVAL = int(os.environ.get("CODE_INTERVAL", 60))
REFRESH_THRESHOLD = 4 * 3600  # the app refreshes a token with 4 hours or less left
SECRET = secrets.token_bytes(32)  # per process: tokens die with the server

EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
TZ_RE = re.compile(r"^([+-])(\d{2}):(\d{2})$")
TIME_FMT = "%Y-%m-%d %H:%M:%S"

lock = threading.RLock()
users = {}          # id -> user dict (see new_user)
codes = []          # {email, purpose, code, sent, expires}
sessions = {}       # sid -> {user_id, refresh_jti, ended}
favorites = {}      # user id -> [tool ids]
tool_purchases = [] # {id, user_id, tool_id, at}
points_history = [] # {id, user_id, change_type, amount, balance_before, balance_after, reason, related_id, at}
subscriptions = {}  # id -> purchase of a plan
alipay_orders = {}  # out_trade_no -> order of the payment test page
avatars = {}        # name -> (content type, bytes)
counters = {}


def log(*parts):
    print(*parts, flush=True)


def next_id(kind):
    counters[kind] = counters.get(kind, 0) + 1
    return counters[kind]


def now():
    return datetime.now(timezone.utc)


class Reply(Exception):
    """Ends a request with a status and a JSON body."""

    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status = status
        self.body = {"success": False, "message": message, "detail": message, **extra}


# ---- tokens: HS256 JWTs --------------------------------------------------------------------

def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sign_jwt(payload):
    head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    body = b64url(json.dumps(payload, separators=(",", ":")).encode())
    sig = hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest()
    return f"{head}.{body}.{b64url(sig)}"


def read_jwt(token):
    """The payload of a token this process signed and that has not expired, else None."""
    try:
        head, body, sig = token.split(".")
        good = hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest()
        if not hmac.compare_digest(b64url(good), sig):
            return None
        payload = json.loads(b64url_decode(body))
        return payload if payload["exp"] > time.time() else None
    except (ValueError, KeyError, TypeError):
        return None


def issue_tokens(user, sid):
    t = int(time.time())
    refresh_jti = secrets.token_hex(8)
    sessions[sid]["refresh_jti"] = refresh_jti
    access = sign_jwt({"sub": user["username"], "uid": user["id"], "sid": sid, "type": "access",
                       "iat": t, "exp": t + ACCESS_TTL, "jti": secrets.token_hex(8)})
    refresh = sign_jwt({"sub": user["username"], "uid": user["id"], "sid": sid, "type": "refresh",
                        "iat": t, "exp": t + REFRESH_TTL, "jti": refresh_jti})
    return {"access_token": access, "refresh_token": refresh, "token_type": "bearer",
            "expires_in": ACCESS_TTL, "refresh_expires_in": REFRESH_TTL}


def start_session(user, message):
    sid = secrets.token_hex(8)
    sessions[sid] = {"user_id": user["id"], "refresh_jti": None, "ended": False}
    tokens = issue_tokens(user, sid)
    log(f"LOGIN user={user['username']} session={sid}")
    return {**tokens, "message": message, "copy_token": f"Bearer {tokens['access_token']}",
            "usage": "Authorization: Bearer <access_token>"}


def live_session(payload, kind):
    if not payload or payload.get("type") != kind:
        return None
    session = sessions.get(payload.get("sid"))
    if not session or session["ended"] or session["user_id"] not in users:
        return None
    return session


# ---- users and codes -------------------------------------------------------------------------

def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 10000).hex()
    return f"{salt}${digest}"


def password_ok(user, password):
    salt = user["password"].split("$")[0]
    return hmac.compare_digest(hash_password(password, salt), user["password"])


def user_json(user):
    keys = ["id", "username", "email", "email_verified", "points", "last_checkin", "avatar_url", "role",
            "nickname", "bio", "gender", "birthday", "location", "occupation", "school", "phone"]
    return {k: user[k] for k in keys}


def find_user(name_or_email):
    key = name_or_email.strip().lower()
    for user in users.values():
        if user["username"].lower() == key or (user["email"] or "").lower() == key:
            return user
    return None


def send_code(email, purpose):
    t = time.time()
    last = [c for c in codes if c["email"] == email.lower() and c["purpose"] == purpose]
    if last and t - last[-1]["sent"] < CODE_INTERVAL:
        raise Reply(429, "发送验证码过于频繁，请稍后再试")
    code = f"{secrets.randbelow(10 ** 6):06d}"
    codes[:] = [c for c in codes if not (c["email"] == email.lower() and c["purpose"] == purpose)]
    codes.append({"email": email.lower(), "purpose": purpose, "code": code, "sent": t, "expires": t + CODE_TTL})
    log(f"CODE sent to={email} purpose={purpose} code={code}")
    return {"success": True, "message": f"验证码已发送到 {email}，{CODE_TTL // 60} 分钟内有效"}


def code_ok(email, code, purpose=None):
    """An unexpired code sent to this address (for this purpose, when one is given).
    Codes stay valid until they expire or a newer one for the same purpose replaces them."""
    t = time.time()
    return any(c["email"] == (email or "").lower() and c["code"] == code and c["expires"] > t
               and (purpose is None or c["purpose"] == purpose) for c in codes)


def parse_tz(text):
    """A '±HH:MM' offset; none given means UTC."""
    if text is None or text == "":
        return timezone.utc
    text = text.strip()
    m = TZ_RE.match(text if text[:1] in "+-" else "+" + text)  # a '+' read as a space arrives bare
    if not m or int(m.group(2)) > 14 or int(m.group(3)) > 59:
        raise Reply(400, "时区格式错误，应为 ±HH:MM")
    minutes = int(m.group(2)) * 60 + int(m.group(3))
    return timezone(timedelta(minutes=-minutes if m.group(1) == "-" else minutes))


def fmt(dt, tz):
    return dt.astimezone(tz).strftime(TIME_FMT) if dt else None


def change_points(user, amount, change_type, reason, related_id=None):
    before = user["points"]
    user["points"] = before + amount
    points_history.append({"id": next_id("points"), "user_id": user["id"], "change_type": change_type,
                           "amount": amount, "balance_before": before, "balance_after": user["points"],
                           "reason": reason, "related_id": related_id, "at": now()})


def tool_json(tool, host):
    def absolute(url):
        return f"http://{host}{url}" if url and url.startswith("/") else url
    shots = [{**s, "url": absolute(s["url"])} for s in tool.get("screenshots") or []]
    return {**tool, "imageUrl": absolute(tool["imageUrl"]), "screenshots": shots}


def has_active_subscription(user):
    t = now()
    return any(s["user_id"] == user["id"] and s["status"] == "completed" and (s["end"] is None or s["end"] > t)
               for s in subscriptions.values())


def png(width, height, rgb):
    """A plain one-colour PNG, for the tool icons and screenshots."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ---- the endpoints -----------------------------------------------------------------------------
# Each takes (request, user) and returns (status, JSON-able body) or a Reply for other bodies.

def need(form, *names):
    values = [(form.get(n) or "").strip() for n in names]
    if not all(values):
        raise Reply(400, "请求参数错误: 需要 " + ", ".join(names))
    return values


def send_register_code(req, user):
    email, = need(req.form, "email")
    if not EMAIL_RE.match(email):
        raise Reply(400, "邮箱地址格式错误")
    if find_user(email):
        raise Reply(409, "邮箱已被注册")
    return 200, send_code(email, "register")


def register(req, user):
    username, email, password, code = need(req.form, "username", "email", "password", "verification_code")
    if len(username) < 3 or len(password) < 6 or not EMAIL_RE.match(email) or "@" in username:
        raise Reply(400, "用户名至少3个字符，密码至少6个字符，邮箱格式正确")
    if find_user(username) or find_user(email):
        raise Reply(409, "用户名或邮箱已被注册")
    if not code_ok(email, code, "register"):
        raise Reply(403, "验证码错误或已过期")
    uid = next_id("user")
    users[uid] = {"id": uid, "username": username, "email": email, "email_verified": True,
                  "password": hash_password(password), "points": 0, "last_checkin": None, "checkin_at": None, "avatar_url": None,
                  "role": "user", "nickname": username, "bio": None, "gender": None, "birthday": None,
                  "location": None, "occupation": None, "school": None, "phone": None}
    log(f"REGISTER user={username} email={email} id={uid}")
    return 200, {"success": True, "message": "注册成功", "username": username}


def login(req, user):
    username, password = need(req.form, "username", "password")
    found = find_user(username)
    if not found or not password_ok(found, password):
        raise Reply(401, "用户名或密码错误")
    return 200, start_session(found, "登录成功")


def send_login_code(req, user):
    email, = need(req.form, "email")
    if not EMAIL_RE.match(email):
        raise Reply(400, "邮箱地址格式错误")
    found = find_user(email)
    if not found or (found["email"] or "").lower() != email.lower():
        raise Reply(404, "该邮箱未注册")
    return 200, send_code(email, "login")


def login_with_email(req, user):
    email, code = need(req.form, "email", "verification_code")
    found = find_user(email)
    if not found or not found["email"] or found["email"].lower() != email.lower() or not code_ok(email, code, "login"):
        raise Reply(401, "验证码错误或已过期")
    return 200, start_session(found, "登录成功")


def get_profile(req, user):
    return 200, user_json(user)


PROFILE_FIELDS = ["nickname", "bio", "gender", "birthday", "location", "occupation", "school", "phone"]


def put_profile(req, user):
    changes = {k: req.form[k].strip() for k in PROFILE_FIELDS if k in req.form}
    if not changes:
        raise Reply(400, "没有要更新的字段")
    if any(len(v) > 200 for v in changes.values()):
        raise Reply(400, "字段过长")
    if changes.get("phone") and not re.fullmatch(r"\+?\d{5,15}", changes["phone"]):
        raise Reply(400, "手机号格式错误")
    user.update({k: (v or None) for k, v in changes.items()})
    return 200, user_json(user)


def token_status(req, user):
    left = req.token["exp"] - time.time()
    return 200, {"message": "Token有效", "username": user["username"], "expires_in_hours": round(left / 3600, 3),
                 "refresh_threshold_hours": REFRESH_THRESHOLD / 3600,
                 "note": "剩余时间不超过阈值时请用 refresh_token 调用 token/refresh"}


def token_refresh(req, user):
    token = (req.json or req.form).get("refresh_token") or ""
    if not token:
        raise Reply(400, "请求参数错误: 需要 refresh_token")
    payload = read_jwt(token)
    session = live_session(payload, "refresh")
    if not session or session["refresh_jti"] != payload["jti"]:
        raise Reply(401, "刷新Token无效或已过期")
    tokens = issue_tokens(users[session["user_id"]], payload["sid"])
    return 200, {**tokens, "message": "Token刷新成功"}


def logout(req, user):
    sessions[req.token["sid"]]["ended"] = True
    log(f"LOGOUT user={user['username']} session={req.token['sid']}")
    return 200, {"message": "已登出", "username": user["username"]}


def own_email(user):
    if not user["email"]:
        raise Reply(400, "账号未设置邮箱")
    return user["email"]


def send_change_password_code(req, user):
    return 200, send_code(own_email(user), "change-password")


def change_password(req, user):
    password, code = need(req.form, "new_password", "verification_code")
    if len(password) < 6:
        raise Reply(400, "密码至少6个字符")
    if not code_ok(own_email(user), code, "change-password"):
        raise Reply(403, "验证码错误")
    user["password"] = hash_password(password)
    return 200, {"success": True, "message": "密码修改成功"}


def send_update_email_code(req, user):
    return 200, send_code(own_email(user), "update-email")


def send_delete_code(req, user):
    email, = need(req.form, "email")
    if email.lower() != own_email(user).lower():
        raise Reply(400, "邮箱地址错误")
    return 200, send_code(email, "delete")


def delete_account(req, user):
    password, email, code = need(req.form, "password", "email", "verification_code")
    if (not password_ok(user, password) or email.lower() != own_email(user).lower()
            or not code_ok(email, code, "delete")):
        raise Reply(403, "密码或验证码错误")
    del users[user["id"]]
    favorites.pop(user["id"], None)
    for session in sessions.values():
        if session["user_id"] == user["id"]:
            session["ended"] = True
    log(f"DELETE user={user['username']} id={user['id']}")
    return 200, {"success": True, "message": "账号已删除"}


IMAGE_MAGIC = [(b"\x89PNG", "image/png"), (b"\xff\xd8", "image/jpeg"), (b"GIF8", "image/gif"), (b"RIFF", "image/webp")]


def upload_avatar(req, user):
    part = req.files.get("file")
    if not part or not part["data"]:
        raise Reply(400, "缺少图片文件 file")
    if len(part["data"]) > 5 * 1024 * 1024:
        raise Reply(413, "图片过大")
    ctype = next((t for magic, t in IMAGE_MAGIC if part["data"].startswith(magic)), "image/jpeg")
    ext = os.path.splitext(part["filename"] or "")[1].lower() or ".jpg"
    name = f"{user['id']}-{secrets.token_hex(4)}{ext}"
    avatars[name] = (ctype, part["data"])
    user["avatar_url"] = f"http://{req.host}/avatars/{name}"
    return 200, {"success": True, "message": "头像上传成功", "avatar_url": user["avatar_url"]}


def get_tools(req, user):
    return 200, [tool_json(t, req.host) for t in DATA["tools"]]


def get_notices(req, user):
    return 200, DATA["notices"]


def tool_or_404(tool_id):
    try:
        return TOOLS[int(tool_id)]
    except (KeyError, ValueError, TypeError):
        raise Reply(404, "工具不存在")


def user_favorites(req, user):
    return 200, list(favorites.get(user["id"], []))


def toggle_favorite(req, user, tool_id):
    tool = tool_or_404(tool_id)
    mine = favorites.setdefault(user["id"], [])
    if tool["id"] in mine:
        mine.remove(tool["id"])
        return 200, {"message": "已取消收藏", "tool_id": tool["id"], "is_favorited": False}
    mine.append(tool["id"])
    return 200, {"message": "已收藏", "tool_id": tool["id"], "is_favorited": True}


def purchased(user, tool_id):
    return any(p["user_id"] == user["id"] and p["tool_id"] == tool_id for p in tool_purchases)


def purchase_tool(req, user):
    tool_id, = need(req.form, "tool_id")
    tool = tool_or_404(tool_id)
    if not tool["isAvailable"]:
        raise Reply(400, "功能未上线")
    if not tool["price"].isdigit():
        raise Reply(400, "免费工具无需兑换")
    if purchased(user, tool["id"]):
        raise Reply(400, "已兑换过该工具")
    price = int(tool["price"])
    if user["points"] < price:
        raise Reply(400, f"积分不足，需要 {price}，当前 {user['points']}", remaining_points=user["points"])
    pid = next_id("tool_purchase")
    tool_purchases.append({"id": pid, "user_id": user["id"], "tool_id": tool["id"], "at": now()})
    change_points(user, -price, "spend", f"兑换工具: {tool['name']}", tool["id"])
    return 200, {"success": True, "message": "兑换成功", "purchase_id": pid, "remaining_points": user["points"]}


def purchased_tools(req, user):
    return 200, [{"tool_id": p["tool_id"], "tool_name": TOOLS[p["tool_id"]]["name"],
                  "purchase_date": fmt(p["at"], timezone.utc), "payment_type": "points"}
                 for p in tool_purchases if p["user_id"] == user["id"]]


def unlock_status(req, user, tool_id):
    tool = tool_or_404(tool_id)
    if not tool["price"].isdigit():
        return 200, {"tool_id": tool["id"], "is_unlocked": True, "message": "免费工具"}
    if purchased(user, tool["id"]):
        return 200, {"tool_id": tool["id"], "is_unlocked": True, "message": "已兑换"}
    if has_active_subscription(user):
        return 200, {"tool_id": tool["id"], "is_unlocked": True, "message": "会员可用"}
    return 200, {"tool_id": tool["id"], "is_unlocked": False, "message": f"需要 {tool['price']} 拼命果兑换"}


def checkin(req, user):
    tz = parse_tz(req.form.get("timezone"))
    t = now()
    today = t.astimezone(tz).date()
    if user["checkin_at"] and user["checkin_at"].astimezone(tz).date() == today:
        raise Reply(400, "今天已经签到过了")
    award = int(DATA["checkin_points"])
    change_points(user, award, "earn", "每日签到")
    user["checkin_at"], user["last_checkin"] = t, today.isoformat()
    return 200, {"message": "签到成功", "points_earned": award, "total_points": user["points"]}


def page_of(query, items):
    try:
        page, limit = max(1, int(query.get("page", 1))), max(1, min(100, int(query.get("limit", 20))))
    except ValueError:
        raise Reply(400, "page 与 limit 必须是数字")
    return items[(page - 1) * limit: page * limit], page, limit


def user_points_history(req, user):
    tz = parse_tz(req.query.get("timezone"))
    mine = [h for h in reversed(points_history) if h["user_id"] == user["id"]]
    items, page, limit = page_of(req.query, mine)
    data = [{**{k: v for k, v in h.items() if k not in ("at", "user_id")}, "created_at": fmt(h["at"], tz)}
            for h in items]
    return 200, {"success": True, "data": data, "message": "获取成功", "page": page, "limit": limit,
                 "total": len(mine)}


def trade_no(prefix):
    return prefix + now().strftime("%Y%m%d%H%M%S") + f"{secrets.randbelow(10 ** 6):06d}"


def order_string(out_trade_no, amount, subject):
    """The order information handed to Alipay's PayTask; the stand-in holds no key, so it is unsigned."""
    biz = json.dumps({"out_trade_no": out_trade_no, "total_amount": f"{amount:.2f}", "subject": subject,
                      "product_code": "QUICK_MSECURITY_PAY"}, ensure_ascii=False, separators=(",", ":"))
    return urlencode({"app_id": "standin", "method": "alipay.trade.app.pay", "charset": "utf-8",
                      "timestamp": now().strftime(TIME_FMT), "version": "1.0", "biz_content": biz})


def subscription_create(req, user):
    plan_type, = need(req.form, "plan_type")
    plan = PLANS.get(plan_type)
    if not plan:
        raise Reply(400, f"未知的计划: {plan_type}")
    sid = next_id("subscription")
    out = trade_no("SUB")
    subscriptions[sid] = {"id": sid, "user_id": user["id"], "plan_type": plan_type, "status": "pending",
                          "amount": float(plan["amount"]), "subject": plan["subject"], "out_trade_no": out,
                          "created": now(), "start": None, "end": None, "paid": user.pop("pay_next_order", False)}
    log(f"SUBSCRIPTION created id={sid} user={user['username']} plan={plan_type} status=pending")
    return 200, {"success": True, "message": "订单已创建，等待支付", "purchase_id": sid,
                 "order_string": order_string(out, plan["amount"], plan["subject"])}


def own_subscription(user, purchase_id):
    try:
        sub = subscriptions.get(int(purchase_id))
    except ValueError:
        sub = None
    if not sub or sub["user_id"] != user["id"]:
        raise Reply(404, "订单不存在")
    return sub


def subscription_activate(req, user):
    purchase_id, = need(req.form, "purchase_id")
    sub = own_subscription(user, purchase_id)
    if sub["status"] != "pending":
        raise Reply(400, f"订单状态为 {sub['status']}，无法激活")
    if not sub["paid"]:  # a real server asks its payment service; here only test_pay_next_order pays
        raise Reply(402, "订单未支付")
    days = PLANS[sub["plan_type"]]["days"]
    sub.update(status="completed", start=now(), end=None if days is None else now() + timedelta(days=days))
    log(f"SUBSCRIPTION activated id={sub['id']} user={user['username']} plan={sub['plan_type']}")
    return 200, {"success": True, "message": "订阅已激活"}


def test_pay_next_order(req, user):
    """TEST ONLY, never called by the app: the user's next subscription order is created paid,
    as if the payment service had reported it paid. Nothing else makes an order paid."""
    user["pay_next_order"] = True
    log(f"TEST-ONLY next order paid user={user['username']}")
    return 200, {"success": True, "message": "下一个订单将视为已支付（仅测试）"}


def subscription_history(req, user):
    tz = parse_tz(req.query.get("timezone"))
    t = now()
    rows = []
    for s in sorted((s for s in subscriptions.values() if s["user_id"] == user["id"]), key=lambda s: -s["id"]):
        active = s["status"] == "completed" and (s["end"] is None or s["end"] > t)
        days = None
        if s["status"] == "completed" and s["end"] is not None:
            days = max(0, (s["end"].astimezone(tz).date() - t.astimezone(tz).date()).days)
        rows.append({"id": s["id"], "plan_type": s["plan_type"], "status": s["status"],
                     "start_date": fmt(s["start"] or s["created"], tz), "end_date": fmt(s["end"], tz),
                     "created_at": fmt(s["created"], tz), "payment_type": "alipay", "amount": s["amount"],
                     "order_id": None, "out_trade_no": s["out_trade_no"], "subject": s["subject"],
                     "user_id": s["user_id"], "days_remaining": days, "is_active": active,
                     "record_type": s["status"]})
    return 200, page_of(req.query, rows)[0]


def purchase_cancel(req, user):
    purchase_id, = need(req.form, "purchase_id")
    sub = own_subscription(user, purchase_id)
    if sub["status"] != "pending":
        raise Reply(400, "只有待支付订单可以取消")
    sub["status"] = "cancelled"
    log(f"SUBSCRIPTION cancelled id={sub['id']} user={user['username']}")
    return 200, {"success": True, "message": "订单已取消"}


def alipay_create_order(req, user):
    body = req.json or {}
    subject = str(body.get("subject") or "").strip()
    try:
        amount = float(body.get("total_amount"))
    except (TypeError, ValueError):
        amount = 0
    if not subject or not 0.01 <= amount <= 100000:
        raise Reply(400, "金额或商品名称无效")
    out = trade_no("T")
    alipay_orders[out] = {"out_trade_no": out, "total_amount": f"{amount:.2f}", "subject": subject}
    log(f"ALIPAY order created out_trade_no={out} amount={amount:.2f}")
    return 200, {"success": True, "message": "订单已创建", "out_trade_no": out,
                 "order_string": order_string(out, amount, subject)}


def alipay_query_order(req, user):
    out = str((req.json or {}).get("out_trade_no") or "").strip()
    order = alipay_orders.get(out)
    if not order:
        raise Reply(404, "交易不存在")
    # Nothing pays these orders, so they stay waiting for payment.
    return 200, {"success": True, "message": "查询成功",
                 "result": {**order, "trade_status": "WAIT_BUYER_PAY", "trade_no": "", "buyer_pay_amount": "0.00",
                            "buyer_logon_id": "", "send_pay_date": "", "fund_bill_list": []}}


ROUTES = [  # method, path pattern, handler, needs a logged-in user
    ("POST", r"send-register-code", send_register_code, False),
    ("POST", r"register", register, False),
    ("POST", r"login", login, False),
    ("POST", r"send-login-code", send_login_code, False),
    ("POST", r"login-with-email", login_with_email, False),
    ("GET", r"profile", get_profile, True),
    ("PUT", r"profile", put_profile, True),
    ("GET", r"token/status", token_status, True),
    ("POST", r"token/refresh", token_refresh, False),
    ("POST", r"logout", logout, True),
    ("POST", r"send-change-password-code", send_change_password_code, True),
    ("POST", r"change-password", change_password, True),
    ("POST", r"send-update-email-code", send_update_email_code, True),
    ("POST", r"send-delete-code", send_delete_code, True),
    ("POST", r"delete-account", delete_account, True),
    ("POST", r"upload-avatar", upload_avatar, True),
    ("POST", r"checkin", checkin, True),
    ("GET", r"tools", get_tools, False),
    ("GET", r"notice", get_notices, False),
    ("GET", r"user/favorites", user_favorites, True),
    ("POST", r"user/favorites/(\d+)", toggle_favorite, True),
    ("POST", r"purchase/tool", purchase_tool, True),
    ("GET", r"user/purchased-tools", purchased_tools, True),
    ("GET", r"tools/(\d+)/unlock-status", unlock_status, True),
    ("GET", r"user/points/history", user_points_history, True),
    ("POST", r"subscription/create", subscription_create, True),
    ("POST", r"subscription/activate", subscription_activate, True),
    ("GET", r"subscription/history", subscription_history, True),
    ("POST", r"purchase/cancel", purchase_cancel, True),
    ("POST", r"test-only/pay-next-order", test_pay_next_order, True),  # tests only: see its handler
    ("POST", r"alipay/create_order", alipay_create_order, False),
    ("POST", r"alipay/query_order", alipay_query_order, False),
]


# ---- HTTP --------------------------------------------------------------------------------------

def parse_multipart(body, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        raise Reply(400, "multipart 缺少 boundary")
    files, fields = {}, {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        headers = head.decode("utf-8", "replace")
        name = re.search(r'[; ]name="([^"]*)"', headers)
        if not name:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        filename = re.search(r'filename="([^"]*)"', headers)
        if filename:
            ptype = re.search(r"(?im)^content-type:\s*(\S+)", headers)
            files[name.group(1)] = {"filename": filename.group(1), "data": data,
                                    "type": ptype.group(1) if ptype else "application/octet-stream"}
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return files, fields


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInServer/1.0"

    def log_message(self, fmt_, *args):
        log(f"{self.address_string()} - {fmt_ % args}")

    def reply(self, status, body, ctype="application/json; charset=utf-8"):
        raw = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def handle_any(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", url.path).strip("/")
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.host = self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}"
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        try:
            if method == "GET" and path.startswith(("images/", "avatars/")):
                return self.serve_file(path)
            self.form, self.json, self.files = {}, None, {}
            ctype = self.headers.get("Content-Type") or ""
            if ctype.startswith("application/x-www-form-urlencoded"):
                self.form = {k: v[-1] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
            elif ctype.startswith("application/json") and body:
                try:
                    self.json = json.loads(body)
                except ValueError:
                    raise Reply(400, "JSON 格式错误")
                if not isinstance(self.json, dict):
                    raise Reply(400, "JSON 应为对象")
            elif ctype.startswith("multipart/form-data"):
                self.files, self.form = parse_multipart(body, ctype)
            allowed = False
            for m, pattern, handler, needs_user in ROUTES:
                match = re.fullmatch(pattern, path)
                if not match:
                    continue
                allowed = True
                if m != method:
                    continue
                with lock:
                    user = self.current_user() if needs_user else None
                    status, out = handler(self, user, *match.groups())
                return self.reply(status, out)
            raise Reply(405 if allowed else 404, "方法不允许" if allowed else f"没有这个接口: /{path}")
        except Reply as r:
            self.reply(r.status, r.body)
        except Exception as e:  # a stand-in's own fault: say so instead of dropping the connection
            log(f"ERROR {method} /{path}: {e!r}")
            self.reply(500, {"success": False, "message": "服务器内部错误", "detail": str(e)})

    def current_user(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        payload = read_jwt(token) if token else None
        session = live_session(payload, "access")
        if not session:
            raise Reply(401, "未登录或Token已过期" if token else "请先登录")
        self.token = payload
        return users[session["user_id"]]

    def serve_file(self, path):
        kind, name = path.split("/", 1)
        if kind == "avatars":
            with lock:
                found = avatars.get(name)
            if not found:
                raise Reply(404, "图片不存在")
            return self.reply(200, found[1], found[0])
        if not name.endswith(".png"):
            raise Reply(404, "图片不存在")
        colour = hashlib.md5(name.encode()).digest()[:3]
        return self.reply(200, png(96, 96, colour), "image/png")


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT", 8000))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    log(f"stand-in server listening on http://127.0.0.1:{port}/ "
        f"({len(DATA['tools'])} tools, {len(DATA['notices'])} notices)")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
