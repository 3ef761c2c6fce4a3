#!/usr/bin/env python3
"""Local stand-in for the hosted chat-completions service (OpenAI-style POST .../chat/completions),
for runs and tries of the app without the real LLM. Python 3 standard library only.

    python3 stubs/chat-completions/chat_completions_stub.py PORT

Listens on 127.0.0.1:PORT and answers every POST (any path, any Bearer key) with a chat-completions
JSON whose content is computed from the request, in the forms api/ApiHandler.kt and its callers parse:
- the stage-one "thinking" request of the dual-stage path: a short first-person monologue;
- the daily-diary prompt: a ```json block with the diary fields;
- a chat whose system prompt asks for the ```json output format: the json block (pad_delta,
  relationship_delta, dominant_emotion, ...), a ----- line, then the visible text, `$` between segments;
- any other prompt: plain text.
The visible text answers the last user message, the emotion is picked from simple keyword cues.
Non-POST, a missing Bearer key or a malformed body get an error status.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# emotion -> (cue words, pad_delta, relationship_delta, reply opener, reply follow-up)
EMOTIONS = [
    ("happy", ["开心", "高兴", "快乐", "哈哈", "太好了", "成功", "棒"],
     (0.15, 0.1, 0.05), (1, 2, -1), "哇，真替你高兴", "快跟我多说说细节"),
    ("sad", ["难过", "伤心", "哭", "失望", "孤独", "寂寞", "郁闷", "累"],
     (-0.1, -0.05, -0.05), (1, 1, 2), "抱抱你", "想说的话我都在听"),
    ("angry", ["生气", "气死", "讨厌", "烦", "可恶", "愤怒"],
     (-0.1, 0.15, 0.05), (0, 0, 3), "这也太让人火大了", "先深呼吸一下，我陪你骂两句"),
    ("anxious", ["担心", "害怕", "紧张", "焦虑", "不安", "压力"],
     (-0.05, 0.1, -0.05), (1, 1, 2), "别慌，我在呢", "我们一点点来想办法"),
    ("surprise", ["居然", "竟然", "没想到", "天哪", "真的假的"],
     (0.05, 0.2, 0.0), (0, 1, 0), "诶？真的假的", "这也太出乎意料了"),
    ("shy", ["可爱", "好看", "漂亮", "想你", "喜欢你"],
     (0.1, 0.1, -0.1), (1, 3, 0), "唔……突然这么说", "我都不知道该怎么回了"),
]
INTENTS = [
    ("求建议", ["怎么办", "如何", "怎么", "建议", "帮我", "教我"]),
    ("求共情", ["难过", "累", "烦", "郁闷", "伤心", "委屈"]),
    ("分享快乐", ["开心", "成功", "太好了", "哈哈"]),
    ("试探", ["没事", "随便", "都行", "算了"]),
]


def pick_emotion(text):
    best, hits = None, 0
    for entry in EMOTIONS:
        n = sum(text.count(w) for w in entry[1])
        if n > hits:
            best, hits = entry, n
    if best:
        return best
    if "?" in text or "？" in text or "吗" in text:
        return ("thinking", [], (0.0, 0.05, 0.0), (1, 0, 0), "嗯……让我想想", "")
    return ("neutral", [], (0.05, 0.0, 0.0), (1, 1, 0), "嗯嗯，我听着呢", "")


def pick_intent(text):
    for name, words in INTENTS:
        if any(w in text for w in words):
            return name
    return "闲聊"


def clip(text, n=24):
    text = re.sub(r"\s+", " ", text.replace("$", "")).strip()
    return text if len(text) <= n else text[:n] + "…"


def memory_update(text):
    m = re.search(r"我叫([\u4e00-\u9fffA-Za-z]{1,8})", text)
    if m:
        return {"type": "profile", "content": "用户叫" + m.group(1)}
    m = re.search(r"我(?:很|最|超)?喜欢([^，。！？,.!?\s]{1,12})", text)
    if m:
        return {"type": "preference", "content": "用户喜欢" + m.group(1)}
    return None


def visible_text(user_text, emotion, group):
    quote = clip(user_text)
    if not quote:
        return emotion[4] or "在想什么呢"
    if group:
        return f"{emotion[4] or emotion[5]}，你说的「{quote}」我也有同感"
    segments = [emotion[4], f"你说「{quote}」"]
    if emotion[0] == "thinking":
        segments.append("我这边也说不太准，你自己怎么看")
    if emotion[5]:
        segments.append(emotion[5])
    return " $ ".join(segments)


def structured_reply(user_text, group, text=None):
    emotion = pick_emotion(user_text)
    p, a, d = emotion[2]
    trust, intimacy, stress = emotion[3]
    block = {
        "internal_monologue": f"TA说「{clip(user_text)}」，听起来是{pick_intent(user_text)}，我先顺着TA的话回应",
        "user_intent_analysis": pick_intent(user_text),
        "pad_delta": {"p": p, "a": a, "d": d},
        "relationship_delta": {"trust": trust, "intimacy": intimacy, "stress": stress},
        "dominant_emotion": emotion[0],
        "memory_update": memory_update(user_text),
    }
    body = json.dumps(block, ensure_ascii=False, indent=2)
    if text is None:
        text = visible_text(user_text, emotion, group)
    return f"```json\n{body}\n```\n-----\n{text}"


def thinking_reply(user_text):
    emotion = pick_emotion(user_text)
    intent = pick_intent(user_text)
    need = {"求建议": "TA需要具体的建议", "求共情": "TA需要有人倾听", "分享快乐": "TA想有人一起高兴",
            "试探": "TA话里有话，我要温和一点"}.get(intent, "TA只是想随便聊聊")
    return f"TA说「{clip(user_text)}」，情绪像是{emotion[0]}。{need}，我想自然地接住这句话。"


def diary_reply(prompt):
    section = prompt.split("【今天的对话】", 1)[-1].split("【写日记的要求】", 1)[0]
    user_lines = [l.split(":", 1)[1].strip() for l in section.splitlines() if l.startswith("{user}:")]
    all_text = " ".join(user_lines)
    emotion = pick_emotion(all_text)
    topics = [clip(l, 16) for l in dict.fromkeys(user_lines) if l.strip()][:3]
    diary = {
        "emotionalHighlight": f"今天和{{user}}聊了{len(user_lines)}句，整体感觉是{emotion[0]}",
        "keyInsights": [f"{{user}}提到了「{t}」" for t in topics] or ["今天的对话很短"],
        "growthReflection": "今天我试着先听完再回应，而不是急着给答案",
        "relationshipChange": "我们聊得更自然了" if len(user_lines) > 2 else "关系平稳",
        "lookingForward": f"明天想接着聊「{topics[-1]}」" if topics else "期待明天再聊",
    }
    return "```json\n" + json.dumps(diary, ensure_ascii=False, indent=2) + "\n```"


def instruction_reply(instruction, history_user_text):
    # A trailing system message (proactive chat, follow-up): take one of its quoted lines, else pick
    # up the last thing the user said.
    quoted = re.findall(r'^- "([^"]+)"', instruction, re.MULTILINE)
    if quoted:
        return quoted[len(instruction) % len(quoted)]
    if history_user_text:
        return f"刚才你说「{clip(history_user_text)}」 $ 后来怎么样了"
    return "在忙什么呀 $ 我刚想到你"


def content_for(messages):
    system = messages[0]["content"] if messages and messages[0]["role"] == "system" else ""
    users = [m["content"] for m in messages if m["role"] == "user"]
    last_user = users[-1] if users else ""
    if "现在不要急着回复，先在心里想一想" in system:
        return thinking_reply(last_user)
    if "emotionalHighlight" in last_user:
        return diary_reply(last_user)
    wants_json = "```json" in system
    group = "群聊" in system
    last = messages[-1]
    if last["role"] == "system" and len(messages) > 1:
        text = instruction_reply(last["content"], last_user)
        return structured_reply(last_user, False, text) if wants_json else text
    if wants_json:
        return structured_reply(last_user, group)
    return visible_text(last_user, pick_emotion(last_user), group).replace(" $ ", "，")


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.send_json(status, {"error": {"message": message, "type": "invalid_request_error"}})

    def not_allowed(self):
        self.error(405, "only POST is supported")

    do_GET = do_PUT = do_DELETE = do_PATCH = not_allowed

    def do_POST(self):
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.error(401, "missing Bearer key")
        try:
            length = int(self.headers.get("Content-Length", "0"))
            req = json.loads(self.rfile.read(length).decode("utf-8"))
            messages = req["messages"]
            if not messages or not all(isinstance(m.get("role"), str) and isinstance(m.get("content"), str)
                                       for m in messages):
                raise ValueError("messages")
        except (ValueError, KeyError, TypeError, AttributeError):
            return self.error(400, "malformed chat-completions request")
        content = content_for(messages)
        max_tokens = req.get("max_tokens")
        finish = "stop"
        if isinstance(max_tokens, int) and 0 < max_tokens < len(content):
            content, finish = content[:max_tokens], "length"
        self.send_json(200, {
            "id": f"chatcmpl-stub-{int(time.time() * 1000)}",
            "object": "chat.completion",
            "created": int(time.time()),
            "model": req.get("model", ""),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                         "finish_reason": finish}],
            "usage": {"prompt_tokens": sum(len(m["content"]) for m in messages),
                      "completion_tokens": len(content),
                      "total_tokens": sum(len(m["content"]) for m in messages) + len(content)},
        })

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    if len(sys.argv) != 2 or not sys.argv[1].isdigit():
        sys.exit("usage: chat_completions_stub.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"chat-completions stub on http://127.0.0.1:{sys.argv[1]}/v1/chat/completions", flush=True)
    server.serve_forever()
