#!/usr/bin/env python3
# Stand-in for the app's REST server, which can't be had here: the endpoints of JOBS.md over HTTP on 127.0.0.1, data in memory, seeded from seed.json.
import base64, io, json, os, re, secrets, signal, struct, sys, threading, time, traceback, wave, zlib
from datetime import datetime, timezone
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from itertools import count
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DAY = 86400


def properties(path):
    pairs = (line.split('=', 1) for line in open(path, encoding='utf-8') if '=' in line and not line.lstrip().startswith(('#', '!')))
    return {k.strip(): v.strip().replace('\\:', ':') for k, v in pairs}


PROPS = properties(os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'leaf.properties'))
PORT = int(os.environ.get('LEAF_STUB_PORT') or urlsplit(PROPS['LEAF_API_BASE_URL']).port)
TTL = int(os.environ.get('LEAF_TOKEN_TTL') or 3600)
BASE = 'http://127.0.0.1:%d' % PORT
START = time.time()
SEQ = count(1)
LOCK = threading.Lock()
TOKENS, REFRESH, NEXT = {}, {}, {}


def with_times(v):
    if isinstance(v, list):
        return [with_times(x) for x in v]
    if isinstance(v, dict):
        return {(k[:-5] if k.endswith('_days') else k): (START + x * DAY if k.endswith('_days') else with_times(x)) for k, x in v.items()}
    return v


T = {name: {r['id']: with_times(r) for r in rows} for name, rows in json.load(open(os.path.join(HERE, 'seed.json'), encoding='utf-8')).items() if isinstance(rows, list)}
for name in ('flows', 'sheets', 'exams', 'recordings', 'homework_papers'):
    T.setdefault(name, {})
for r in T['records'].values():
    for a in r['inputs']:
        a['id'] = next(SEQ)
for n in T['notices'].values():
    n['read_by'] = []
Q = T['questions']
QPAPER = {e['question_id']: (c, e) for c in T['coursewares'].values() for e in c.get('entries', []) if e['type'] == 'question'}


# ---------- helpers ----------
class HttpError(Exception):
    def __init__(self, status, body, headers=None):
        self.status, self.body, self.headers = status, body, headers or {}


def fail(status, message, headers=None):
    raise HttpError(status, {'error_messages': [message]}, headers)


def invalid(message):
    fail(422, message)


def now():
    return time.time()


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).isoformat(timespec='milliseconds') if t else None


def day(t):
    return datetime.fromtimestamp(t, timezone.utc).date().isoformat() if t else None


def when(s):
    if not s:
        return None
    try:
        d = datetime.fromisoformat(s)
    except ValueError:
        invalid('时间格式不正确')
    return (d if d.tzinfo else d.replace(tzinfo=timezone.utc)).timestamp()


def url(path):
    return BASE + path if path and path.startswith('/') else path


def toint(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return None


def num(v):
    try:
        return float(v)
    except (TypeError, ValueError):
        return None


def strs(v):
    return [x for x in (v if isinstance(v, list) else str(v or '').split(',')) if x]


def ids(v):
    return [i for i in map(toint, strs(v)) if i is not None]


def items(v):
    return [v[k] for k in sorted(v, key=lambda k: toint(k) or 0)] if isinstance(v, dict) else v if isinstance(v, list) else []


def pick(r, *keys):
    return {k: r.get(k) for k in keys}


def rows(table, **where):
    return [r for r in T[table].values() if all(r.get(k) == v for k, v in where.items())]


def first(table, **where):
    return next(iter(rows(table, **where)), None)


def latest(table, **where):
    return max(rows(table, **where), key=lambda r: r['id'], default=None)


def row(table, id):
    r = T[table].get(toint(id))
    if r is None:
        fail(404, '记录不存在')
    return r


def new(table, **fields):
    NEXT[table] = max(NEXT.get(table, 0), max(T[table], default=0)) + 1
    r = dict(fields, id=NEXT[table])
    T[table][r['id']] = r
    return r


def check_password(p):
    if len(p.get('password') or '') < 6:
        invalid('密码至少 6 位')
    if p.get('password') != p.get('password_confirmation'):
        invalid('两次输入的密码不一致')
    return p['password']


def check_phone(phone, taken_ok=False):
    if not re.fullmatch(r'1\d{10}', phone or ''):
        invalid('手机号码格式不正确')
    if not taken_ok and first('users', phone=phone):
        invalid('该手机号已被使用')
    return phone


def png(width, height, pixel):
    raw = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def captcha_png(code, s=6):
    def pixel(x, y):
        gx, gy = x // s - 1, y // s - 1
        d, col = gx // 4, gx % 4
        on = 0 <= gy < 5 and 0 <= d < len(code) and col < 3 and DIGITS[int(code[d])][gy * 3 + col] == '1'
        return b'\x20\x20\x60' if on else b'\xf0\xf0\xe0'
    return png((len(code) * 4 + 1) * s, 7 * s, pixel)


def silence_wav():
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(8000), w.writeframes(b'\0\0' * 8000)
    return out.getvalue()


FILES = {'sample.wav': ('audio/wav', silence_wav()), 'poster.png': ('image/png', png(32, 18, lambda x, y: b'\x3c\x8c\xdc')),
         'leaf-1.1.0.apk': ('application/vnd.android.package-archive', b'Stand-in download of app version 1.1.0\n')}


def store(f, ext):
    if not isinstance(f, dict):
        return None
    name = 'upload-%d%s' % (next(SEQ), ext)
    FILES[name] = ('application/octet-stream', f['data'])
    return '/files/' + name


def need_member(u):
    if not is_member(u):
        fail(402, '您必须购买会员才能继续使用!')


def is_member(u):
    return (u.get('member_expired_on') or 0) > now()


def own_codes(u):
    return ['member'] if is_member(u) else []


def shows_answers(u, s):
    # A student sees a sheet's correct answers once the teacher allows them (homework) and owns the paper's product code; a teacher always
    hp, code = T['homework_papers'].get(s.get('homework_paper_id')), T['coursewares'][s['test_paper_id']].get('product_code')
    return u['type'] == 'Teacher' or ((not hp or T['homeworks'][hp['homework_id']].get('allow_display_correct', False)) and (not code or code in own_codes(u)))


def student(req):
    if req.user['type'] != 'Student':
        fail(403, '您当前没有权限进行此操作')
    return req.user


def teacher(req):
    if req.user['type'] != 'Teacher':
        fail(403, '您当前没有权限进行此操作')
    return req.user


def teaches(u, clazz_id):
    return first('teacherships', teacher_id=u['id'], clazz_id=clazz_id) is not None


def clazzes_of(u):
    found = [s['clazz_id'] for s in rows('studentships', student_id=u['id'])] + [t['clazz_id'] for t in rows('teacherships', teacher_id=u['id'])]
    return [T['clazzes'][i] for i in dict.fromkeys(found)]


def my_clazz(u, id):
    c = row('clazzes', id)
    if c not in clazzes_of(u):
        fail(403, '您当前没有权限进行此操作')
    return c


def book_of(cw):
    return T['textbooks'][cw['textbook_id']]['schoolbook_id']


def paper_entries(cw, partition=None):
    return [e for e in cw.get('entries', []) if partition is None or e['partition_id'] == partition]


def notices_of(u):
    ids_ = {c['id'] for c in clazzes_of(u)}
    return sorted((n for n in T['notices'].values() if n['clazz_id'] is None or n['clazz_id'] in ids_), key=lambda n: -n['published_at'])


def row_id(w):
    return '%010d%06d' % (w['published_on'], w['id'])


def page(found, p, key):
    found = sorted(found, key=key, reverse=True)
    if p.get('before_row_id'):
        found = [x for x in found if key(x) < p['before_row_id']]
    return found[:toint(p.get('limit')) or None]


def finished(workathoner):
    papers = {hp['homework_id']: hp for hp in rows('homework_papers', workathoner_id=workathoner['id'])}
    return all(papers.get(h['id'], {}).get('finished_at') for h in rows('homeworks', workathon_id=workathoner['workathon_id']))


def recs(u, schoolbook=None, p={}):
    found = [r for r in T['records'].values() if r['student_id'] == u['id'] and (schoolbook is None or r['schoolbook_id'] == toint(schoolbook))]
    for key, of in (('courseware_ids', lambda r: r['courseware_id']), ('unit_ids', lambda r: T['coursewares'][r['courseware_id']]['unit_id']),
                    ('question_category_ids', lambda r: Q[r['question_id']]['category_id'])):
        if ids(p.get(key)):
            found = [r for r in found if of(r) in ids(p.get(key))]
    return sorted(found, key=lambda r: (-r['created_at'], r['id']))


def tally(bag, of):
    counted = {}
    for r in bag:
        counted[of(r)] = counted.get(of(r), 0) + 1
    return counted


# ---------- JSON shapes (fields as the app's models read them through JsonUtil) ----------
def spans(text):
    out = []
    for i, part in enumerate(text.split('___')):
        out += ([{'node': 'input'}] if i else []) + ([{'node': 'span', 'content': part}] if part else [])
    return out


def para(text):
    return [{'node': 'p', 'children': spans(line)} for line in text.split('\n')]


def j_subject(s):
    return pick(s, 'id', 'code', 'name')


def j_edition(e):
    return pick(e, 'id', 'name', 'code', 'schooling', 'subject_id')


def j_schoolbook(b):
    return dict(pick(b, 'id', 'series', 'volume_name', 'grade_code'), subject=j_subject(T['subjects'][b['subject_id']]), edition=j_edition(T['editions'][b['edition_id']]))


def j_city(c):
    return c and dict(pick(c, 'id', 'province_id', 'code', 'name'), province_name=T['provinces'][c['province_id']]['name'])


def j_grade(g):
    return g and pick(g, 'id', 'number', 'code', 'name')


def j_clazz(c):
    books = [T['schoolbooks'][i] for i in c['schoolbook_ids']]
    return dict(pick(c, 'id', 'fullname', 'grade_code', 'school'), studentships_count=len(rows('studentships', clazz_id=c['id'])),
                vampire=c.get('vampire') and dict(c['vampire'], membership_subscription_url=url(c['vampire']['membership_subscription_url'])),
                editions=[j_edition(T['editions'][b['edition_id']]) for b in books], schoolbooks=[j_schoolbook(b) for b in books])


def j_user(u):
    d = dict(pick(u, 'id', 'type', 'username', 'usercode', 'name', 'authcode', 'gender'), name_order=u['username'],
             gender_text={'male': '男', 'female': '女'}.get(u.get('gender')), birthday=None, avatar_url=url(u.get('avatar_url')))
    if u['type'] == 'Student':
        d.update(member_expired=not is_member(u), member_expired_on=iso(u.get('member_expired_on')))
    return d


def j_teachership(t):
    return {'id': t['id'], 'clazz_id': t['clazz_id'], 'teacher': j_user(T['users'][t['teacher_id']]), 'subject': j_subject(T['subjects'][t['subject_id']])}


def j_account(u):
    cs = clazzes_of(u)
    extra = {'id': u['id'], 'primary_clazz': j_clazz(cs[0]) if cs else None,
             'unreaded_notices_count': sum(1 for n in notices_of(u) if u['id'] not in n['read_by'] and n['expired_at'] > now())}
    d = dict(pick(u, 'id', 'name', 'nickname', 'phone'), user=j_user(u), avatar_url=url(u.get('avatar_url')), phone_required=False, channels=[],
             last_password_changed_at=iso(u.get('last_password_changed_at')), primary_city=j_city(T['cities'].get(u.get('primary_city_id'))),
             primary_grade=j_grade(T['grades'].get(u.get('primary_grade_id'))), own_product_codes=own_codes(u))
    if u['type'] == 'Student':
        d['student_extra'] = dict(extra, member_expired_on=iso(u.get('member_expired_on')), member_expired=not is_member(u),
                                  unfinished_homeworks_count=sum(1 for w in rows('workathoners', student_id=u['id']) if not T['workathons'][w['workathon_id']].get('archived')
                                                                 for h in rows('homeworks', workathon_id=w['workathon_id']) if not (first('homework_papers', workathoner_id=w['id'], homework_id=h['id']) or {}).get('finished_at')))
    else:
        ts = rows('teacherships', teacher_id=u['id'])
        d['teacher_extra'] = dict(extra, primary_teachership=j_teachership(ts[0]) if ts else None, point=0)
    return d


def j_category(c, bag=()):
    return dict(pick(c, 'id', 'group', 'name'), errorbag_questions_count=sum(1 for r in bag if Q[r['question_id']]['category_id'] == c['id']))


def j_input(q, i):
    return {'id': i['id'], 'input_name': 'i_%d' % i['id'], 'question_id': q['id'], 'size': 's', 'correct_answers': i['answers'],
            'display_answers': i.get('display') or i['answers'] or None, 'keyboard': 'default' if q['type'] in ('input', 'text') else 'none', 'weight': i.get('weight', 1)}


def j_question(q):
    content = [{'node': 'div', 'children': [{'node': 'input-group', 'children': spans(line)} for line in q['content'].split('\n')]}] if q['type'] == 'input' else para(q['content'])
    return {'id': q['id'], 'type': q['type'], 'subject': j_subject(T['subjects'][q.get('subject_id', 1)]), 'category': j_category(T['question_categories'][q['category_id']]),
            'suite_id': q.get('suite_id'), 'highlight_position': q.get('highlight_position'), 'record_position': q.get('record_position'), 'answer_timeout': q.get('answer_timeout'), 'manual_check': bool(q.get('manual_check')), 'score_rule': 'score', 'collectable': True, 'hide_no': False,
            'max_attachments_count': 3 if q.get('manual_check') else 0, 'content_html': q['content'], 'formatted_content': content,
            'options': [{'id': q['id'] * 10 + n, 'value': v, 'content_html': t, 'formatted_content': spans(t)} for n, (v, t) in enumerate(q.get('options', []))],
            'inputs': [j_input(q, i) for i in q['inputs']]}


def j_suite(s):
    return s and dict(pick(s, 'id', 'media_type', 'media_duration', 'type'), media_url=url(s['media_url']), hide=s.get('hide', False), formatted_content=[])


def j_interpretation(qs):
    suites = dict.fromkeys(q['suite_id'] for q in qs if q.get('suite_id'))
    return {'question_details': [{'question_id': q['id'], 'explain_content_html': q['explain'], 'formatted_explan': para(q['explain']),
                                  'correct_inputs': [j_input(q, i) for i in q['inputs']]} for q in qs],
            'suite_details': [{'suite_id': s, 'media_source_html': T['suites'][s]['source'], 'formatted_media_source': para(T['suites'][s]['source'])} for s in suites]}


def j_entry(e, no=None):
    q = Q.get(e.get('question_id'))
    return {'id': e['id'], 'partition_id': e['partition_id'], 'type': e['type'], 'level': e.get('level'), 'question_no': no, 'question_score': e.get('score'),
            'content_html': e.get('text'), 'formatted_content': [{'node': 'h%d' % e['level'], 'children': spans(e['text'])}] if e['type'] == 'heading' else [],
            'question': q and j_question(q), 'suite': j_suite(T['suites'].get(e.get('suite_id') or (q or {}).get('suite_id')))}


def j_entries(es):
    numbers = count(1)
    return [j_entry(e, str(next(numbers)) if e['type'] == 'question' else None) for e in es]


def j_unit_text(t):
    return dict(pick(t, 'id', 'unit_id', 'name', 'content', 'speech_text_enabled', 'repeat_text_enabled'), content_url=None, audio_url=url(t['audio_url']))


def j_courseware(cw, partition=None, full=False, bag=()):
    d = dict(pick(cw, 'id', 'type', 'name', 'category_name', 'product_code', 'standard', 'textbook_id', 'unit_id', 'unit_text_id', 'tag_list'),
             code='CW%d' % cw['id'], row_id='%08d' % cw['id'], errorbag_unit_id=cw['unit_id'], textbook_series=T['schoolbooks'][book_of(cw)]['series'],
             errorbag_questions_count=sum(1 for r in bag if r['courseware_id'] == cw['id']))
    if cw['type'] == 'test_paper':
        es = paper_entries(cw, partition)
        d.update(total_score=str(sum(e.get('score', 0) for e in es)), partitions=cw['partitions'], entries=j_entries(es) if full else [],
                 partition_name=next((p['title'] for p in cw['partitions'] if p['id'] == partition), None))
    elif cw['type'] == 'reference':
        d.update(pick(cw, 'media_type', 'content_html'), media_url=url(cw['media_url']))
    else:
        d['unit_text'] = j_unit_text(T['unit_texts'][cw['unit_text_id']])
    return d


def j_textbook(t, cws, bag=()):
    return dict(pick(t, 'id', 'name', 'description', 'lookup_by', 'grouping', 'tag_list'), cover_url=url(t['cover_url']), coursewares_count=len(cws),
                coursewares=[j_courseware(c, bag=bag) for c in cws], errorbag_questions_count=sum(1 for r in bag if T['coursewares'][r['courseware_id']]['textbook_id'] == t['id']))


def j_module(m, bag=()):
    per_unit = tally(bag, lambda r: T['coursewares'][r['courseware_id']]['unit_id'])
    units = [dict(pick(u, 'id', 'name', 'tag_list'), errorbag_questions_count=per_unit.get(u['id'], 0), unit_texts_count=len(rows('unit_texts', unit_id=u['id'])))
             for u in rows('units', unit_module_id=m['id'])]
    return dict(pick(m, 'id', 'name', 'unit_tag_list'), units=units, errorbag_questions_count=sum(u['errorbag_questions_count'] for u in units))


def homework_total(h):
    cw = T['coursewares'][h['courseware_id']]
    return sum(e['score'] for e in paper_entries(cw, h.get('partition_id')) if e['type'] == 'question') if cw['type'] == 'test_paper' else 100


def j_homework_paper(hp):
    h = T['homeworks'][hp['homework_id']]
    total, deadline = homework_total(h), T['workathons'][h['workathon_id']].get('deadline_at')
    return dict(pick(hp, 'id', 'homework_id', 'workathoner_id', 'score'), spent_time=hp.get('spent_time', 0), total_score=total,
                accuracy=round(100 * (hp.get('score') or 0) / total, 2), checked_at=iso(hp.get('checked_at')), finished_at=iso(hp.get('finished_at')),
                overdue=bool(deadline and (hp.get('finished_at') or now()) > deadline))


def j_homework(h):
    cw = T['coursewares'][h['courseware_id']]
    return {'id': h['id'], 'partition_id': h.get('partition_id'), 'allow_display_correct': h.get('allow_display_correct', False), 'checked': h.get('checked', False),
            'partition_name': next((p['title'] for p in cw.get('partitions', []) if p['id'] == h.get('partition_id')), None),
            'textbook_series': T['schoolbooks'][h['schoolbook_id']]['series'], 'courseware': j_courseware(cw), 'schoolbook': j_schoolbook(T['schoolbooks'][h['schoolbook_id']])}


def j_workathon(w):
    c, hs = T['clazzes'][w['clazz_id']], rows('homeworks', workathon_id=w['id'])
    stats = [{'id': h['id'], 'homework_id': h['id'], 'finished_homework_papers_count': sum(1 for hp in rows('homework_papers', homework_id=h['id']) if hp.get('finished_at')),
              'checked_homework_papers_count': sum(1 for hp in rows('homework_papers', homework_id=h['id']) if hp.get('checked_at'))} for h in hs]
    return dict(pick(w, 'id', 'stage', 'remark'), assigner_name=T['users'][w['teacher_id']]['name'], clazz=j_clazz(c), clazz_fullname=c['fullname'],
                published_on=day(w['published_on']), subject=j_subject(T['subjects'][w['subject_id']]), created_at=iso(w['created_at']), deadline_at=iso(w.get('deadline_at')),
                workathoners_count=len(rows('workathoners', workathon_id=w['id'])), homeworks=[j_homework(h) for h in hs], row_id=row_id(w), homework_stats=stats)


def j_workathoner(wr):
    return {'id': wr['id'], 'student': j_user(T['users'][wr['student_id']]), 'workathon': j_workathon(T['workathons'][wr['workathon_id']]),
            'homework_papers': [j_homework_paper(hp) for hp in rows('homework_papers', workathoner_id=wr['id'])]}


def j_answer(a):
    return dict(pick(a, 'id', 'question_id', 'question_input_id', 'answer_text', 'answer_match_rate', 'comment', 'score', 'status'),
                answer_audio_url=url(a.get('answer_audio_url')), collected=a.get('collected', False), attachments=[dict(x, file_url=url(x['file_url'])) for x in a.get('attachments', [])])


def sheet_score(s):
    return round(sum(a['score'] or 0 for a in s['inputs']), 2)


def j_sheet(s, u):
    cw, hp = T['coursewares'][s['test_paper_id']], T['homework_papers'].get(s.get('homework_paper_id'))
    qs = [Q[e['question_id']] for e in paper_entries(cw, s.get('partition_id')) if e['type'] == 'question']
    total = sum(e['score'] for e in paper_entries(cw, s.get('partition_id')) if e['type'] == 'question')
    return dict(pick(s, 'id', 'homework_paper_id', 'test_paper_id', 'student_id', 'spent_time'), score=sheet_score(s), total_score=total,
                accuracy=round(100 * sheet_score(s) / total, 2), created_at=iso(s['created_at']), state='processed', user_inputs=[j_answer(a) for a in s['inputs']],
                interpretation=j_interpretation(qs) if shows_answers(u, s) else None, homework_paper=hp and j_homework_paper(hp))


def j_record(r):
    q = Q[r['question_id']]
    return {'id': r['id'], 'interpretation': j_interpretation([q]), 'question': j_question(q), 'question_suite': j_suite(T['suites'].get(q.get('suite_id'))),
            'answer_inputs': [j_answer(a) for a in r['inputs']]}


def j_exam(e):
    quiz = e['quiz']
    qs = [Q[i] for i in quiz['qids']]
    entries = []
    for n, q in enumerate(qs):
        if q.get('suite_id') and all(e['suite'] is None or e['suite']['id'] != q['suite_id'] for e in entries):
            entries.append(j_entry({'id': 100000 + q['suite_id'], 'partition_id': None, 'type': 'suite', 'suite_id': q['suite_id']}))
        entries.append(j_entry({'id': q['id'], 'partition_id': None, 'type': 'question', 'question_id': q['id'], 'score': QPAPER[q['id']][1]['score']}, str(n + 1)))
    return dict(pick(e, 'id', 'type', 'heading_title', 'generated_times'), state='processed' if quiz['answers'] else 'pending', remain_records_count=len(e['pool']) - e['offset'],
                quiz={'id': quiz['id'], 'status': 'processed', 'interpretation': j_interpretation(qs), 'questions': [j_question(q) for q in qs],
                      'answer_inputs': [j_answer(a) for a in quiz['answers']], 'test_paper_entries': entries,
                      'question_suites': [j_suite(T['suites'][s]) for s in dict.fromkeys(q['suite_id'] for q in qs if q.get('suite_id'))]})


def j_notice(n, u):
    return dict(pick(n, 'id', 'title', 'content', 'category', 'publisher_name', 'modal'), published_at=iso(n['published_at']), expired_at=iso(n['expired_at']),
                category_text='班级通知' if n['clazz_id'] else '系统通知', url=n.get('url'), readed=u['id'] in n['read_by'])


def j_group(g):
    return dict(pick(g, 'id', 'clazz_id', 'teacher_id', 'name'), students=[j_user(T['users'][T['studentships'][i]['student_id']]) for i in g['studentship_ids']])


def j_studentship(s):
    return {'id': s['id'], 'joined_at': iso(s['joined_at']), 'student': j_user(T['users'][s['student_id']])}


def j_order(o):
    p, u = T['products'][o['product_id']], T['users'][o['user_id']]
    return dict(pick(o, 'id', 'no', 'status', 'remark'), user_name=u['name'], user_phone=u.get('phone'), user_alipay=None, created_at=iso(o['created_at']), quantity=1,
                total_amount=round(float(p['price']) * 100), total_price=p['price'], total_point=0, product_name=p['name'], clazz=None,
                status_text={'pending': '待支付', 'paid': '已支付', 'redeemed': '已兑换'}[o['status']])


def j_recording(r):
    hp = T['homework_papers'].get(r.get('homework_paper_id'))
    return dict(pick(r, 'id', 'spent_time', 'score', 'entries'), accuracy=round(float(r['score']), 2), raw_audio_url=url(r['audio']), audio_url=url(r['audio']),
                homework_paper=hp and j_homework_paper(hp))


def j_flow(f, **extra):
    return dict({'id': f['id'], 'unconfirmed_phone': f['phone'], 'token': f['token'], 'sms_confirmation': {'id': f['id'], 'token': f['sms_token']}}, **extra)


# ---------- the work ----------
def issue(uid):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[access] = {'uid': uid, 'expires': now() + TTL, 'refresh': refresh}
    REFRESH[refresh] = access
    return {'access_token': access, 'token_type': 'Bearer', 'expires_in': TTL, 'refresh_token': refresh, 'created_at': int(now())}


def grade(items_, answers):
    out = []
    for q, qscore in items_:
        weights = sum(i.get('weight', 1) for i in q['inputs'])
        for i in q['inputs']:
            a, share = answers.get(i['id']) or {}, qscore * i.get('weight', 1) / weights
            rate = num(a.get('answer_match_rate'))
            qa = {'id': next(SEQ), 'question_id': q['id'], 'question_input_id': i['id'], 'answer_text': a.get('answer_text'), 'answer_match_rate': rate, 'comment': None,
                  'answer_audio_url': store(a.get('answer_audio'), '.m4a'),
                  'attachments': [{'id': next(SEQ), 'file_url': store(x.get('file'), '.jpg')} for x in items(a.get('attachments_attributes')) if isinstance(x.get('file'), dict)]}
            if q.get('manual_check'):
                qa.update(score=None, status='pending')
            elif rate is not None:
                qa.update(score=round(share * rate, 2), status='correct' if rate >= 0.6 else 'wrong')
            else:
                norm = lambda s: re.sub(r'\s+', ' ', (s or '').strip().lower()).rstrip('.!?。！？')
                ok = norm(a.get('answer_text')) in map(norm, i['answers'])
                qa.update(score=share if ok else 0, status='correct' if ok else 'wrong')
            out.append(qa)
    return out


def collect_wrong(u, answers):
    for qid in dict.fromkeys(a['question_id'] for a in answers if a['status'] == 'wrong'):
        cw = QPAPER[qid][0]
        r = first('records', student_id=u['id'], question_id=qid) or new('records', student_id=u['id'], question_id=qid)
        r.update(schoolbook_id=book_of(cw), courseware_id=cw['id'], created_at=now(), inputs=[a for a in answers if a['question_id'] == qid])
        for a in r['inputs']:
            a['collected'] = True


def submit_sheet(u, cw, partition, hp, p):
    answers = {toint(k[2:]): v for k, v in p.items() if re.fullmatch(r'i_\d+', k) and isinstance(v, dict)}
    questions = [(Q[e['question_id']], e['score']) for e in paper_entries(cw, partition) if e['type'] == 'question']
    s = new('sheets', student_id=u['id'], test_paper_id=cw['id'], partition_id=partition, homework_paper_id=hp and hp['id'], spent_time=toint(num(p.get('spent_time')) or 0),
            created_at=now(), inputs=grade(questions, answers))
    if u['type'] == 'Student':
        collect_wrong(u, s['inputs'])
    if hp:
        hp.update(score=sheet_score(s), finished_at=now(), spent_time=s['spent_time'])
    return j_sheet(s, u)


def exam_for(u, kind, qids, title):
    need_member(u)
    if not qids:
        invalid('没有可以练习的错题')
    pool = qids
    if 'Strengthen' in kind:
        cats = {Q[i]['category_id'] for i in qids}
        pool = [q['id'] for q in Q.values() if q['category_id'] in cats and q['id'] not in qids] or qids
    e = new('exams', student_id=u['id'], type=kind, heading_title=title, pool=pool, offset=0, generated_times=0)
    next_quiz(e)
    return j_exam(e)


def next_quiz(e):
    if e['offset'] >= len(e['pool']):
        invalid('已经没有更多的题目了')
    e['quiz'] = {'id': next(SEQ), 'qids': e['pool'][e['offset']:e['offset'] + 5], 'answers': []}
    e['offset'] += len(e['quiz']['qids'])
    e['generated_times'] += 1


def heading_title(p, default):
    table = {'Courseware': 'coursewares', 'Unit': 'units', 'QuestionCategory': 'question_categories'}.get(p.get('heading_type'))
    return T[table].get(toint(p.get('heading_id')), {}).get('name', default) if table else default


def new_flow(kind, phone, uid=None):
    return new('flows', kind=kind, phone=phone, user_id=uid, token=secrets.token_hex(12), sms_token=secrets.token_hex(12), code=None, captcha=None, sent=False)


def confirmed_flow(f, answer):
    if not f or not f['code'] or answer != f['code']:
        invalid('短信验证码不正确')
    T['flows'].pop(f['id'])
    return f


def my_homework(u, id):
    h = row('homeworks', id)
    wr = first('workathoners', workathon_id=h['workathon_id'], student_id=u['id'])
    if not wr:
        fail(403, '您当前没有权限进行此操作')
    return h, wr


def my_homework_paper(u, id, *kinds):
    hp = row('homework_papers', id)
    h = T['homeworks'][hp['homework_id']]
    if hp['student_id'] != u['id'] and not teaches(u, T['workathons'][h['workathon_id']]['clazz_id']):
        fail(403, '您当前没有权限进行此操作')
    if T['coursewares'][h['courseware_id']]['type'] not in kinds:
        invalid('作业的课件类型不符')
    return hp


def taught_homework(req, id):
    h = row('homeworks', id)
    if not teaches(teacher(req), T['workathons'][h['workathon_id']]['clazz_id']):
        fail(403, '您当前没有权限进行此操作')
    return h


def latest_sheets(h):
    found = [max(rows('sheets', homework_paper_id=hp['id']), key=lambda s: s['created_at'], default=None) for hp in rows('homework_papers', homework_id=h['id'])]
    return [s for s in found if s]


def recording(p, **owner):
    if not isinstance(p.get('audio'), dict):
        invalid('请上传录音')
    entries = [{'id': next(SEQ), 'origin_position': a.get('origin_position'), 'origin_time': num(a.get('origin_time')), 'origin_duration': num(a.get('origin_duration')),
                'record_time': num(a.get('record_time')), 'record_duration': num(a.get('record_duration')), 'score': a.get('score'),
                'details': [pick(d, 'word', 'score') for d in items(a.get('details'))]} for a in items(p.get('entries_attributes'))]
    scores = [num(e['score']) or 0 for e in entries]
    return new('recordings', audio=store(p['audio'], '.m4a'), spent_time=toint(p.get('spent_time')) or 0, entries=entries,
               score='%.1f' % (sum(scores) / len(scores) if scores else 0), **owner)


# ---------- routes ----------
ROUTES = []


def route(method, template, kind='user'):
    pattern = re.sub(r'\{(\w+)\}', r'(?P<\1>[^/]+)', re.sub(r'\{/(\w+)\}', r'(?:/(?P<\1>[^/]+))?', template))

    def add(fn):
        ROUTES.append((method, re.compile(pattern), fn, kind))
        return fn
    return add


@route('GET', '/files/{name}', 'open')
def file_get(req, name):
    if name not in FILES:
        fail(404, '文件不存在')
    return FILES[name]


# A. session and account
@route('POST', '/v2/access_token', 'client')
def access_token(req):
    p = req.p
    if p.get('authcode'):
        u = first('users', authcode=p['authcode'])
    else:
        u = next((x for x in T['users'].values() if p.get('login') in (x['username'], x.get('phone')) and x['password'] == p.get('password')), None)
    if not u:
        raise HttpError(401, {'error': 'invalid_grant', 'error_description': '用户名、密码或者授权码无效.'})
    return issue(u['id'])


@route('POST', '/v2/personations/{perishable_token}/access_token', 'client')
def personation(req, perishable_token):
    t = first('perishable_tokens', token=perishable_token)
    if not t:
        fail(404, '二维码无效')
    return issue(T['perishable_tokens'].pop(t['id'])['user_id'])


@route('POST', '/oauth/token', 'open')
def refresh_token(req):
    access = REFRESH.pop(req.p.get('refresh_token') or '', None)
    if req.p.get('grant_type') != 'refresh_token' or access is None:
        raise HttpError(401, {'error': 'invalid_grant', 'error_description': '刷新令牌无效'})
    return issue(TOKENS.pop(access)['uid'])


@route('POST', '/oauth/revoke', 'open')
def revoke_token(req):
    t = TOKENS.pop(req.p.get('token') or '', None)
    if t:
        REFRESH.pop(t['refresh'], None)
    return {}


@route('GET', '/v2/account')
def account(req):
    return j_account(req.user)


@route('GET', '/v2/subjects', 'open')
def subjects(req):
    return [j_subject(s) for s in T['subjects'].values()]


@route('POST', '/v2/registration', 'client')
def registration_phone(req):
    return j_flow(new_flow('registration', check_phone(req.p.get('unconfirmed_phone'))))


@route('PUT', '/v2/sms_confirmations/{token}/sent', 'client')
def sms_sent(req, token):
    f = first('flows', sms_token=token) or fail(404, '验证请求不存在')
    key, value = req.headers.get('Captcha-Key'), req.headers.get('Captcha-Value')
    # The first send of a confirmation sends the code; a resend needs the captcha, against abuse
    if f['sent'] and (not f['captcha'] or key != f['captcha'][0] or value != f['captcha'][1]):
        f['captcha'] = (secrets.token_hex(8), '%04d' % secrets.randbelow(10000))
        FILES['captcha-%s.png' % f['captcha'][0]] = ('image/png', captcha_png(f['captcha'][1]))
        print('captcha %s %s' % f['captcha'], flush=True)
        fail(412, '验证码输入有误', {'Captcha-Key': f['captcha'][0], 'Captcha-Image-Url': url('/files/captcha-%s.png' % f['captcha'][0])})
    f['code'], f['sent'] = '%06d' % secrets.randbelow(1000000), True
    print('sms %s %s' % (f['phone'], f['code']), flush=True)
    return 'OK'


@route('PATCH', '/v2/registration', 'client')
def registration(req):
    p = req.p
    name = (p.get('username') or '').strip()
    if not name or first('users', username=name):
        invalid('用户名为空或已被使用')
    secret = check_password(p)
    f = confirmed_flow(latest('flows', kind='registration', phone=p.get('unconfirmed_phone')), p.get('sms_confirmation_answer'))
    u = new('users', type='Student', username=name, name=name, phone=check_phone(f['phone']), password=secret, last_password_changed_at=now())
    u['usercode'] = 'S%04d' % u['id']
    return j_account(u)


@route('POST', '/v2/forget_passwords', 'client')
def forget_password(req):
    u = first('users', phone=check_phone(req.p.get('unconfirmed_phone'), taken_ok=True)) or invalid('该手机号尚未注册')
    return j_flow(new_flow('forget', u['phone'], u['id']))


@route('PATCH', '/v2/forget_passwords/{token}', 'client')
def forget_password_confirm(req, token):
    f = confirmed_flow(first('flows', kind='forget', token=token) or fail(404, '验证请求不存在'), req.p.get('sms_confirmation_answer'))
    reset = new('flows', kind='reset', user_id=f['user_id'], token=secrets.token_hex(12), phone=f['phone'], sms_token=None, code=None, captcha=None)
    return j_flow(f, reset_password={'id': reset['id'], 'token': reset['token']})


@route('PATCH', '/v2/reset_passwords/{token}', 'client')
def reset_password(req, token):
    f = first('flows', kind='reset', token=token) or fail(404, '重置请求不存在')
    T['users'][f['user_id']].update(password=check_password(req.p), last_password_changed_at=now())
    T['flows'].pop(f['id'])
    return 'OK'


@route('PATCH', '/v2/account/profile')
def profile(req):
    u, p = req.user, req.p
    if 'nickname' in p:
        u['nickname'] = p['nickname'].strip() or invalid('昵称不能为空')
    if 'gender' in p:
        u['gender'] = p['gender'] if p['gender'] in ('male', 'female') else invalid('性别不正确')
    if 'primary_city_id' in p:
        u['primary_city_id'] = row('cities', p['primary_city_id'])['id']
    if 'primary_grade_id' in p:
        u['primary_grade_id'] = row('grades', p['primary_grade_id'])['id']
    if isinstance(p.get('avatar'), dict):
        u['avatar_url'] = store(p['avatar'], '.png')
    return j_account(u)


@route('PATCH', '/v2/account/password')
def password(req):
    if req.p.get('current_password') != req.user['password']:
        invalid('当前密码不正确')
    req.user.update(password=check_password(req.p), last_password_changed_at=now())
    return j_account(req.user)


@route('GET', '/v2/provinces')
def provinces(req):
    return [pick(p, 'id', 'code', 'name') for p in T['provinces'].values()]


@route('GET', '/v2/provinces/{province}/cities')
def cities(req, province):
    return [j_city(c) for c in rows('cities', province_id=row('provinces', province)['id'])]


@route('GET', '/v2/grades')
def grades(req):
    return [j_grade(g) for g in T['grades'].values()]


@route('POST', '/v2/account/bind_phones')
def bind_phone(req):
    return j_flow(new_flow('bind', check_phone(req.p.get('unconfirmed_phone')), req.user['id']), account=j_account(req.user))


@route('PATCH', '/v2/account/bind_phones/{token}')
def bind_phone_confirm(req, token):
    f = confirmed_flow(first('flows', kind='bind', token=token, user_id=req.user['id']) or fail(404, '验证请求不存在'), req.p.get('sms_confirmation_answer'))
    req.user['phone'] = check_phone(f['phone'])
    return j_flow(f, account=j_account(req.user))


@route('POST', '/v2/account/unbind_phone')
def unbind_phone(req):
    f = new_flow('unbind', req.user.get('phone') or invalid('尚未绑定手机'), req.user['id'])
    return {'id': f['id'], 'token': f['token'], 'account': j_account(req.user), 'sms_confirmation': {'id': f['id'], 'token': f['sms_token']}}


@route('PATCH', '/v2/account/unbind_phone')
def unbind_phone_confirm(req):
    f = confirmed_flow(latest('flows', kind='unbind', user_id=req.user['id']), req.p.get('sms_confirmation_answer'))
    req.user['phone'] = None
    return {'id': f['id'], 'token': f['token'], 'account': j_account(req.user), 'sms_confirmation': None}


@route('GET', '/v2/account/notices')
def notices(req):
    u, p = req.user, req.p
    found = notices_of(u)
    if p.get('unreaded') == '1':
        found = [n for n in found if u['id'] not in n['read_by']]
    if p.get('filter') == 'available':
        found = [n for n in found if n['expired_at'] > now()]
    if p.get('modal') in ('0', '1'):
        found = [n for n in found if n['modal'] == (p['modal'] == '1')]
    if strs(p.get('channels')):
        found = [n for n in found if not n['channels'] or set(n['channels']) & set(strs(p['channels']))]
    return [j_notice(n, u) for n in found[:toint(p.get('limit')) or None]]


@route('GET', '/v2/account/notices/{notice}')
def notice(req, notice):
    n = row('notices', notice)
    if n not in notices_of(req.user):
        fail(404, '记录不存在')
    return j_notice(n, req.user)


@route('PUT', '/v2/account/notices/{notice}/mark_as_read')
def notice_read(req, notice):
    n = row('notices', notice)
    if n not in notices_of(req.user):
        fail(404, '记录不存在')
    n['read_by'] = list(dict.fromkeys(n['read_by'] + [req.user['id']]))
    return 'OK'


# B. student homework
@route('GET', '/v2/students/workathoners')
def student_workathoners(req):
    found = [w for w in rows('workathoners', student_id=student(req)['id']) if not T['workathons'][w['workathon_id']].get('archived')]
    if req.p.get('filter') == 'unfinished':
        found = [w for w in found if not finished(w)]
    return [j_workathoner(w) for w in page(found, req.p, lambda w: row_id(T['workathons'][w['workathon_id']]))]


@route('GET', '/v2/students/homeworks/{homework}')
def student_homework(req, homework):
    return j_homework(my_homework(student(req), homework)[0])


@route('POST', '/v2/students/homeworks/{homework}/paper')
def student_homework_paper(req, homework):
    u = student(req)
    h, wr = my_homework(u, homework)
    hp = first('homework_papers', homework_id=h['id'], workathoner_id=wr['id']) or new('homework_papers', homework_id=h['id'], workathoner_id=wr['id'], student_id=u['id'])
    return j_homework_paper(hp)


@route('GET', '/v2/students/homeworks/{homework}/homework_papers')
def homework_papers(req, homework):
    h = taught_homework(req, homework) if req.user['type'] == 'Teacher' else my_homework(student(req), homework)[0]
    return [j_homework_paper(hp) for hp in rows('homework_papers', homework_id=h['id'])]


@route('GET', '/v2/students/workathons/{workathon}/workathoners')
def workathon_workathoners(req, workathon):
    w = row('workathons', workathon)
    if not first('workathoners', workathon_id=w['id'], student_id=req.user['id']) and not teaches(req.user, w['clazz_id']):
        fail(403, '您当前没有权限进行此操作')
    return [j_workathoner(x) for x in rows('workathoners', workathon_id=w['id'])]


@route('GET', '/v2/test_papers/{test_paper}/partitions')
def test_paper_partitions(req, test_paper):
    return row('coursewares', test_paper).get('partitions', [])


@route('GET', '/v2/test_papers/{test_paper}{/partition}')
def test_paper(req, test_paper, partition=None):
    cw = row('coursewares', test_paper)
    if cw['type'] != 'test_paper' or (partition and toint(partition) not in [p['id'] for p in cw['partitions']]):
        fail(404, '试卷不存在')
    return j_courseware(cw, toint(partition), full=True)


@route('GET', '/v2/students/homework_papers/{homework_paper}/answer_sheet')
def homework_answer_sheet(req, homework_paper):
    hp = my_homework_paper(req.user, homework_paper, 'test_paper')
    s = max(rows('sheets', homework_paper_id=hp['id']), key=lambda s: s['created_at'], default=None) or fail(404, '尚未提交答卷')
    return j_sheet(s, req.user)


@route('POST', '/v2/students/homework_papers/{homework_paper}/answer_sheet')
def homework_answer_sheet_submit(req, homework_paper):
    u = student(req)
    hp = my_homework_paper(u, homework_paper, 'test_paper')
    h = T['homeworks'][hp['homework_id']]
    cw = T['coursewares'][h['courseware_id']]
    if hp.get('finished_at'):
        fail(409, '请不要重复提交数据')
    return submit_sheet(u, cw, h.get('partition_id'), hp, req.p)


@route('POST', '/v2/students/answer_sheets/{sheet}/redo_exams')
def sheet_redo_exam(req, sheet):
    s = row('sheets', sheet)
    if s['student_id'] != student(req)['id']:
        fail(404, '记录不存在')
    return exam_for(req.user, 'RedoExam', list(dict.fromkeys(a['question_id'] for a in s['inputs'] if a['status'] == 'wrong')), T['coursewares'][s['test_paper_id']]['name'])


@route('POST', '/v2/students/answer_sheets/{sheet}/strengthen_exams')
def sheet_strengthen_exam(req, sheet):
    s = row('sheets', sheet)
    if s['student_id'] != student(req)['id']:
        fail(404, '记录不存在')
    return exam_for(req.user, 'StrengthenExam', list(dict.fromkeys(a['question_id'] for a in s['inputs'] if a['status'] == 'wrong')), T['coursewares'][s['test_paper_id']]['name'])


def typed(kind):
    def show(req, id):
        cw = row('coursewares', id)
        if cw['type'] != kind:
            fail(404, '课件不存在')
        return j_courseware(cw)
    return show


for kind, path in (('listen_text', 'listen_texts'), ('reference', 'references'), ('repeat_text', 'repeat_texts'), ('speech_text', 'speech_texts')):
    route('GET', '/v2/%s/{id}' % path)(typed(kind))


@route('PATCH', '/v2/students/homework_papers/{homework_paper}/listen_text_record')
def listen_text_record(req, homework_paper):
    hp = my_homework_paper(student(req), homework_paper, 'listen_text')
    hp.update(played_time=num(req.p.get('played_time')) or hp.get('played_time', 0), spent_time=hp.get('spent_time', 0) + (toint(req.p.get('spent_time')) or 0))
    if req.p.get('finished') == 'true' and not hp.get('finished_at'):
        hp.update(finished_at=now(), score=100)
    return {'id': hp['id'], 'is_finished': bool(hp.get('finished_at')), 'played_time': hp['played_time'], 'homework_paper': j_homework_paper(hp)}


@route('POST', '/v2/students/homework_papers/{homework_paper}/reference_record')
def reference_record(req, homework_paper):
    hp = my_homework_paper(student(req), homework_paper, 'reference')
    hp.update(spent_time=hp.get('spent_time', 0) + (toint(req.p.get('spent_time')) or 0), finished_at=hp.get('finished_at') or now(), score=100)
    return {'id': hp['id'], 'homework_paper': j_homework_paper(hp)}


@route('GET', '/v2/students/homework_papers/{homework_paper}/speakable_record')
def speakable_record(req, homework_paper):
    hp = my_homework_paper(req.user, homework_paper, 'repeat_text', 'speech_text')
    return j_recording(max(rows('recordings', homework_paper_id=hp['id']), key=lambda r: r['id'], default=None) or fail(404, '尚未提交录音'))


@route('POST', '/v2/students/homework_papers/{homework_paper}/speakable_record')
def speakable_record_upload(req, homework_paper):
    hp = my_homework_paper(student(req), homework_paper, 'repeat_text', 'speech_text')
    r = recording(req.p, homework_paper_id=hp['id'], student_id=req.user['id'])
    hp.update(score=float(r['score']), finished_at=now(), spent_time=r['spent_time'])
    return j_recording(r)


# C. student study
@route('GET', '/v2/schoolbooks/{schoolbook}')
def schoolbook(req, schoolbook):
    return j_schoolbook(row('schoolbooks', schoolbook))


@route('GET', '/v2/clazzes')
def clazzes(req):
    return [j_clazz(c) for c in clazzes_of(req.user)]


@route('GET', '/v2/subjects/{subject}/schoolbooks')
def subject_schoolbooks(req, subject):
    p, found = req.p, rows('schoolbooks', subject_id=row('subjects', subject)['id'])
    if p.get('clazz_id'):
        found = [b for b in found if b['id'] in my_clazz(req.user, p['clazz_id'])['schoolbook_ids']]
    for key, field in (('grade_code_eq', 'grade_code'), ('semester_code_eq', 'semester')):
        found = [b for b in found if not p.get(key) or b[field] == p[key]]
    editions = ids(p.get('edition_id_in'))
    return [j_schoolbook(b) for b in found if not editions or b['edition_id'] in editions]


@route('GET', '/v2/subjects/{subject}/editions')
def subject_editions(req, subject):
    return [j_edition(e) for e in rows('editions', subject_id=row('subjects', subject)['id'])]


def textbook_list(u, b, p):
    wanted, unwanted = strs(p.get('category_in')) + [c for c in [p.get('category')] if c and c != 'any'], strs(p.get('category_not_in'))
    bag, unit, out = recs(u, b['id']), toint(p.get('unit_id')), []
    for t in rows('textbooks', schoolbook_id=b['id']):
        cws = [c for c in rows('coursewares', textbook_id=t['id']) if not unit or c['unit_id'] == unit]
        if (not wanted or t['category'] in wanted) and t['category'] not in unwanted and (cws or not unit):
            out.append(j_textbook(t, cws, bag))
    return out


def courseware_list(u, b, p):
    found = [c for c in T['coursewares'].values() if book_of(c) == b['id']]
    for key, field in (('textbook_id', 'textbook_id'), ('errorbag_unit_id', 'unit_id'), ('unit_id', 'unit_id'), ('unit_text_id', 'unit_text_id')):
        found = [c for c in found if not ids(p.get(key)) or c.get(field) in ids(p.get(key))]
    kind = re.sub(r'(?<=[a-z])(?=[A-Z])', '_', p.get('type') or '').lower()
    bag = recs(u, b['id'])
    return [j_courseware(c, bag=bag) for c in found if not kind or c['type'] == kind]


@route('GET', '/v2/schoolbooks/{schoolbook}/textbooks')
def textbooks(req, schoolbook):
    return textbook_list(req.user, row('schoolbooks', schoolbook), req.p)


@route('GET', '/v2/teachers/{clazz}/textbooks')
def clazz_textbooks(req, clazz):
    my_clazz(teacher(req), clazz)
    return textbook_list(req.user, row('schoolbooks', req.p.get('schoolbook_id')), req.p)


@route('GET', '/v2/schoolbooks/{schoolbook}/spreads')
def spreads(req, schoolbook):
    found = rows('spreads', schoolbook_id=row('schoolbooks', schoolbook)['id'])
    return [dict(pick(s, 'id', 'position'), poster_url=url(s['poster_url']), url=url(s['url'])) for s in found if not req.p.get('position') or s['position'] == req.p['position']]


@route('GET', '/v2/schoolbooks/{schoolbook}/coursewares')
def coursewares(req, schoolbook):
    return courseware_list(req.user, row('schoolbooks', schoolbook), req.p)


@route('GET', '/v2/teachers/{clazz}/coursewares')
def clazz_coursewares(req, clazz):
    my_clazz(teacher(req), clazz)
    return courseware_list(req.user, row('schoolbooks', req.p.get('schoolbook_id')), req.p)


@route('GET', '/v2/students/schoolbooks/{schoolbook}/answer_sheets')
def student_answer_sheets(req, schoolbook):
    p, sb = req.p, row('schoolbooks', schoolbook)['id']
    found = [s for s in rows('sheets', student_id=req.user['id'], homework_paper_id=None) if book_of(T['coursewares'][s['test_paper_id']]) == sb]
    tp = p.get('test_paper') if isinstance(p.get('test_paper'), dict) else {}
    found = [s for s in found if (not tp.get('id') or s['test_paper_id'] == toint(tp['id'])) and
             (not tp.get('textbook_id') or T['coursewares'][s['test_paper_id']]['textbook_id'] == toint(tp['textbook_id']))]
    found.sort(key=lambda s: -s['created_at'])
    if p.get('latest') == '1':
        found = list({s['test_paper_id']: s for s in reversed(found)}.values())[::-1]
    return [j_sheet(s, req.user) for s in found]


@route('GET', '/v2/students/schoolbooks/{schoolbook}/answer_sheets/{sheet}')
def student_answer_sheet(req, schoolbook, sheet):
    s = row('sheets', sheet)
    if s['student_id'] != req.user['id'] or book_of(T['coursewares'][s['test_paper_id']]) != toint(schoolbook):
        fail(404, '记录不存在')
    return j_sheet(s, req.user)


@route('GET', '/v2/schoolbooks/{schoolbook}/unit_modules')
def unit_modules(req, schoolbook):
    b = row('schoolbooks', schoolbook)
    return [j_module(m, recs(req.user, b['id'])) for m in rows('unit_modules', schoolbook_id=b['id'])]


@route('GET', '/v2/schoolbooks/{schoolbook}/unit_texts')
def unit_texts(req, schoolbook):
    modules = [m['id'] for m in rows('unit_modules', schoolbook_id=row('schoolbooks', schoolbook)['id']) if not ids(req.p.get('unit_module_id')) or m['id'] in ids(req.p.get('unit_module_id'))]
    return [j_unit_text(t) for t in T['unit_texts'].values() if T['units'][t['unit_id']]['unit_module_id'] in modules]


@route('POST', '/v2/students/test_papers/{test_paper}/answer_sheet')
def self_study_answer_sheet(req, test_paper):
    cw = row('coursewares', test_paper)
    if cw['type'] != 'test_paper':
        fail(404, '试卷不存在')
    return submit_sheet(req.user, cw, None, None, req.p)


@route('POST', '/v2/students/coursewares/{courseware}/speakable_record')
def study_record(req, courseware):
    return j_recording(recording(req.p, courseware_id=row('coursewares', courseware)['id'], student_id=student(req)['id']))


# D. errorbag
def bag_of(req, schoolbook):
    if req.user['type'] == 'Teacher':
        return [r for c in clazzes_of(req.user) for s in rows('studentships', clazz_id=c['id']) for r in recs(T['users'][s['student_id']], schoolbook)]
    return recs(student(req), schoolbook)


@route('GET', '/v2/errorbag/{schoolbook}/records/stat_by_unit_modules')
def stat_by_unit_modules(req, schoolbook):
    b = row('schoolbooks', schoolbook)
    return {'unit_modules': [j_module(m, bag_of(req, b['id'])) for m in rows('unit_modules', schoolbook_id=b['id'])]}


@route('GET', '/v2/errorbag/{schoolbook}/records/stat_by_textbooks')
def stat_by_textbooks(req, schoolbook):
    b = row('schoolbooks', schoolbook)
    bag = bag_of(req, b['id'])
    return {'textbooks': [j_textbook(t, [c for c in rows('coursewares', textbook_id=t['id']) if c['type'] == 'test_paper'], bag) for t in rows('textbooks', schoolbook_id=b['id'])]}


@route('GET', '/v2/errorbag/{schoolbook}/records/stat_by_question_categories')
def stat_by_categories(req, schoolbook):
    bag = recs(student(req), row('schoolbooks', schoolbook)['id'])
    return {'question_categories': [j_category(c, bag) for c in T['question_categories'].values()]}


@route('GET', '/v2/schoolbooks/{schoolbook}/question_categories')
def question_categories(req, schoolbook):
    sb = row('schoolbooks', schoolbook)['id']
    used = {Q[e['question_id']]['category_id'] for c in T['coursewares'].values() if book_of(c) == sb for e in paper_entries(c) if e['type'] == 'question'}
    return [j_category(c) for c in T['question_categories'].values() if c['id'] in used]


@route('GET', '/v2/schoolbooks/{schoolbook}/knowledges')
def knowledges(req, schoolbook):
    return [pick(k, 'id', 'parent_id', 'name') for k in rows('knowledges', schoolbook_id=row('schoolbooks', schoolbook)['id'])]


@route('GET', '/v2/errorbag{/schoolbook}/records')
def errorbag_records(req, schoolbook=None):
    offset = toint(req.p.get('offset')) or 0
    return [j_record(r) for r in recs(student(req), schoolbook, req.p)[offset:offset + (toint(req.p.get('limit')) or 50)]]


@route('DELETE', '/v2/errorbag{/schoolbook}/records')
def errorbag_delete(req, schoolbook=None):
    gone = [r['id'] for r in recs(student(req), schoolbook) if r['question_id'] in ids(req.p.get('question_ids'))]
    for i in gone:
        T['records'].pop(i)
    return 'OK'


@route('POST', '/v2/errorbag/{schoolbook}/redo_exams')
def errorbag_redo_exam(req, schoolbook):
    return exam_for(student(req), 'ErrorbagRedoExam', [r['question_id'] for r in recs(req.user, row('schoolbooks', schoolbook)['id'], req.p)], heading_title(req.p, '错题重做'))


@route('POST', '/v2/errorbag/{schoolbook}/strengthen_exams')
def errorbag_strengthen_exam(req, schoolbook):
    return exam_for(student(req), 'ErrorbagStrengthenExam', [r['question_id'] for r in recs(req.user, row('schoolbooks', schoolbook)['id'], req.p)], heading_title(req.p, '错题强化'))


# J. exams
def my_exam(req, id):
    e = row('exams', id)
    if e['student_id'] != student(req)['id']:
        fail(404, '记录不存在')
    return e


@route('GET', '/v2/students/exams/{exam}')
def exam(req, exam):
    return j_exam(my_exam(req, exam))


@route('POST', '/v2/students/exams/{exam}/quiz')
def exam_quiz(req, exam):
    e = my_exam(req, exam)
    need_member(req.user)
    if e['quiz']['answers']:
        fail(409, '请不要重复提交数据')
    answers = {toint(a.get('question_input_id')): a for a in items(req.p.get('answer_inputs'))}
    e['quiz']['answers'] = grade([(Q[i], QPAPER[i][1]['score']) for i in e['quiz']['qids']], answers)
    collect_wrong(req.user, e['quiz']['answers'])
    return j_exam(e)


@route('POST', '/v2/students/exams/{exam}/next_quiz')
def exam_next_quiz(req, exam):
    e = my_exam(req, exam)
    need_member(req.user)
    next_quiz(e)
    return j_exam(e)


# E. members
@route('GET', '/v2/members/subscriptions')
def subscriptions(req):
    skip = strs(req.p.get('without_status'))
    return [j_order(o) for o in sorted(rows('orders', user_id=req.user['id']), key=lambda o: -o['created_at']) if o['status'] not in skip]


@route('POST', '/v2/members/trial')
def member_trial(req):
    u = student(req)
    if u.get('member_expired_on') or u.get('trial_used'):
        invalid('您已经使用过会员试用')
    u.update(member_expired_on=now() + 30 * DAY, trial_used=True)
    return j_account(u)


@route('GET', '/v2/members/memberships')
def memberships(req):
    return [dict(pick(p, 'id', 'name', 'slogan', 'syscode', 'price', 'original_price', 'discount'), image_url=url(p['image_url']))
            for p in T['products'].values() if not req.p.get('channel') or req.p['channel'] in p['channels']]


@route('POST', '/v2/members/subscriptions')
def subscribe(req):
    p = first('products', syscode=req.p.get('product_syscode')) or invalid('会员商品不存在')
    o = new('orders', user_id=student(req)['id'], product_id=p['id'], status='pending', created_at=now())
    o['no'] = 'LF%08d' % o['id']
    return j_order(o)


def my_order(req, no):
    o = first('orders', no=no, user_id=req.user['id']) or fail(404, '订单不存在')
    if o['status'] != 'pending' and req.command == 'POST':
        invalid('订单已支付')
    return o


@route('GET', '/schools/{school}/membership', 'open')
def school_membership(req, school):
    items = ''.join('<li>%s %s</li>' % (p['name'], p['price']) for p in T['products'].values())
    return 'text/html; charset=utf-8', ('<html><body><ul>%s</ul></body></html>' % items).encode()


@route('GET', '/v2/members/subscriptions/{no}')
def subscription(req, no):
    return j_order(my_order(req, no))


@route('POST', '/v2/wxpay/orders/{no}/payments')
def wxpay(req, no):
    o = my_order(req, no)
    return {'data': {'id': o['id'], 'appid': 'stand-in-app', 'partnerid': 'stand-in-partner', 'prepayid': 'prepay-' + o['no'], 'noncestr': secrets.token_hex(8),
                     'timestamp': str(int(now())), 'sign': secrets.token_hex(16)}}


@route('POST', '/v2/alipay/orders/{no}/payments')
def alipay(req, no):
    o = my_order(req, no)
    return {'id': o['id'], 'pay_string': 'out_trade_no=%s&total_amount=%s&channel=%s' % (o['no'], T['products'][o['product_id']]['price'], req.p.get('channel', ''))}


@route('POST', '/v2/members/redemptions')
def redeem(req):
    u = student(req)
    card = first('cards', serial=(req.p.get('serial') or '').strip())
    if not card or card.get('redeemed_by'):
        invalid('兑换码无效或已被使用')
    p = T['products'][card['product_id']]
    u['member_expired_on'] = max(now(), u.get('member_expired_on') or 0) + p['days'] * DAY
    card['redeemed_by'] = u['id']
    o = new('orders', user_id=u['id'], product_id=p['id'], status='redeemed', created_at=now(), remark=card['serial'])
    o['no'] = 'LF%08d' % o['id']
    return {'id': card['id'], 'account': j_account(u), 'product': pick(p, 'id', 'name')}


# F. teacher homework
@route('GET', '/v2/teachers/workathons')
def teacher_workathons(req):
    found = [w for w in T['workathons'].values() if teaches(teacher(req), w['clazz_id']) and not w.get('archived')]
    if req.p.get('filter') == 'unfinished':
        found = [w for w in found if not all(finished(x) for x in rows('workathoners', workathon_id=w['id']))]
    return [j_workathon(w) for w in page(found, req.p, row_id)]


@route('PATCH', '/v2/teachers/{clazz}/workathons/{workathon}')
def workathon_archive(req, clazz, workathon):
    w = row('workathons', workathon)
    if w['clazz_id'] != my_clazz(teacher(req), clazz)['id']:
        fail(404, '记录不存在')
    if req.p.get('archived') == '1':
        if now() - w['created_at'] > 30 * 60:
            invalid('布置超过 30 分钟的作业不能删除')
        w['archived'] = True
    return 'OK'


@route('POST', '/v2/teachers/{clazz}/workathons')
def workathon_publish(req, clazz):
    t, p = teacher(req), req.p
    c = my_clazz(t, clazz)
    works, students = items(p.get('homeworks_attributes')), [toint(a.get('student_id')) for a in items(p.get('workathoners_attributes'))]
    cws = [T['coursewares'].get(toint(a.get('courseware_id'))) for a in works]
    if not cws or None in cws:
        invalid('请选择要布置的课件')
    if not students or not set(students) <= {s['student_id'] for s in rows('studentships', clazz_id=c['id'])}:
        invalid('请选择本班的学生')
    if p.get('stage') not in ('prepare', 'classroom', 'home'):
        invalid('请选择作业阶段')
    published = when(p.get('published_on')) or now()
    deadline = when(p.get('deadline_at')) or published + 7 * DAY
    if deadline <= published:
        invalid('截止时间必须晚于布置日期')
    w = new('workathons', clazz_id=c['id'], teacher_id=t['id'], subject_id=T['schoolbooks'][book_of(cws[0])]['subject_id'], stage=p['stage'],
            remark=p.get('remark') or None, published_on=published, created_at=now(), deadline_at=deadline)
    for a, cw in zip(works, cws):
        new('homeworks', workathon_id=w['id'], courseware_id=cw['id'], partition_id=toint(a.get('partition_id')), schoolbook_id=toint(a.get('schoolbook_id')) or book_of(cw))
    for s in students:
        new('workathoners', workathon_id=w['id'], student_id=s)
    return j_workathon(w)


@route('GET', '/v2/teachers/{clazz}/homeworks')
def teacher_homeworks(req, clazz):
    p, c = req.p, my_clazz(teacher(req), clazz)
    cw_filter = p.get('courseware') if isinstance(p.get('courseware'), dict) else {}
    found = [h for h in T['homeworks'].values() if T['workathons'][h['workathon_id']]['clazz_id'] == c['id'] and not T['workathons'][h['workathon_id']].get('archived')]
    found = [h for h in found if (not p.get('schoolbooks_id') or h['schoolbook_id'] == toint(p['schoolbooks_id'])) and
             (not cw_filter.get('textbook_id') or T['coursewares'][h['courseware_id']]['textbook_id'] == toint(cw_filter['textbook_id'])) and
             (not strs(cw_filter.get('tag_list')) or set(strs(cw_filter['tag_list'])) & set(T['coursewares'][h['courseware_id']]['tag_list']))]
    found.sort(key=lambda h: -h['id'])
    if p.get('latest') == '1':
        found = list({(h['courseware_id'], h.get('partition_id')): h for h in reversed(found)}.values())[::-1]
    return [j_homework(h) for h in found]


@route('PATCH', '/v2/teachers/homeworks/{homework}/allow_display_correct')
def allow_display_correct(req, homework):
    h = taught_homework(req, homework)
    h['allow_display_correct'] = True
    return j_homework(h)


@route('GET', '/v2/teachers/homeworks/{homework}/answer_sheets')
def teacher_answer_sheets(req, homework):
    return [j_sheet(s, req.user) for s in latest_sheets(taught_homework(req, homework))]


@route('POST', '/v2/teachers/homeworks/{homework}/questions/{question}/check')
def check_question(req, homework, question):
    sheets, result = latest_sheets(taught_homework(req, homework)), []
    for a in items(req.p.get('unchecked_answer_inputs_attributes')):
        found = next(((s, qa) for s in sheets for qa in s['inputs'] if qa['id'] == toint(a.get('id')) and qa['question_id'] == toint(question)), None)
        score = num(a.get('score'))
        if not found:
            result.append({'status': 404, 'data': None, 'errors': {'id': ['记录不存在']}})
            continue
        s, qa = found
        q = Q[qa['question_id']]
        share = QPAPER[q['id']][1]['score'] * next(i.get('weight', 1) for i in q['inputs'] if i['id'] == qa['question_input_id']) / sum(i.get('weight', 1) for i in q['inputs'])
        if score is None or not 0 <= score <= share:
            result.append({'status': 422, 'data': None, 'errors': {'score': ['分数应在 0 到 %g 之间' % share]}})
            continue
        qa.update(score=score, comment=a.get('comment') or None, status='correct' if score >= share else 'wrong')
        T['homework_papers'][s['homework_paper_id']]['score'] = sheet_score(s)
        collect_wrong(T['users'][s['student_id']], [qa])
        result.append({'status': 200, 'data': j_answer(qa), 'errors': None})
    ok = sum(1 for r in result if r['status'] == 200)
    return {'result': result, 'success_count': ok, 'errors_count': len(result) - ok}


@route('POST', '/v2/teachers/homeworks/{homework}/homework_papers/check')
def check_homework_papers(req, homework):
    h = taught_homework(req, homework)
    papers = [hp for hp in rows('homework_papers', homework_id=h['id']) if hp.get('finished_at')]
    for hp in papers:
        hp['checked_at'] = now()
    h['checked'] = True
    return [j_homework_paper(hp) for hp in papers]


@route('GET', '/v2/clazzes/{clazz}/studentships')
def clazz_studentships(req, clazz):
    return [j_studentship(s) for s in rows('studentships', clazz_id=my_clazz(req.user, clazz)['id'])]


@route('GET', '/v2/teachers/clazzes/{clazz}/groups')
def groups(req, clazz):
    return [j_group(g) for g in rows('groups', clazz_id=my_clazz(teacher(req), clazz)['id'])]


def group_fields(req, c, g):
    name = (req.p.get('name', g.get('name')) or '').strip() or invalid('分组名称不能为空')
    ships = ids(req.p.get('studentship_ids')) if 'studentship_ids' in req.p else g.get('studentship_ids', [])
    if not set(ships) <= {s['id'] for s in rows('studentships', clazz_id=c['id'])}:
        invalid('学生不在该班级')
    return {'name': name, 'studentship_ids': ships}


@route('POST', '/v2/teachers/clazzes/{clazz}/groups')
def group_create(req, clazz):
    c = my_clazz(teacher(req), clazz)
    return j_group(new('groups', clazz_id=c['id'], teacher_id=req.user['id'], **group_fields(req, c, {})))


@route('PATCH', '/v2/teachers/clazzes/{clazz}/groups/{group}')
def group_update(req, clazz, group):
    c, g = my_clazz(teacher(req), clazz), row('groups', group)
    if g['clazz_id'] != c['id']:
        fail(404, '记录不存在')
    g.update(group_fields(req, c, g))
    return j_group(g)


@route('DELETE', '/v2/teachers/clazzes/{clazz}/groups/{group}')
def group_delete(req, clazz, group):
    g = row('groups', group)
    if g['clazz_id'] != my_clazz(teacher(req), clazz)['id']:
        fail(404, '记录不存在')
    return j_group(T['groups'].pop(g['id']))


# G. teacher class
@route('GET', '/v2/teachers/teacherships')
def teacherships(req):
    return [j_teachership(t) for t in rows('teacherships', teacher_id=teacher(req)['id'])]


@route('GET', '/v2/clazzes/{clazz}/teacherships')
def clazz_teacherships(req, clazz):
    return [j_teachership(t) for t in rows('teacherships', clazz_id=my_clazz(req.user, clazz)['id'])]


@route('GET', '/v2/clazzes/{clazz}/notices')
def clazz_notices(req, clazz):
    c = my_clazz(req.user, clazz)
    return [j_notice(n, req.user) for n in notices_of(req.user) if n['clazz_id'] == c['id']]


def clazz_student(req, clazz, student_id):
    c = my_clazz(teacher(req), clazz)
    if not first('studentships', clazz_id=c['id'], student_id=toint(student_id)):
        fail(404, '学生不在该班级')
    return T['users'][toint(student_id)]


@route('POST', '/v2/teachers/clazzes/{clazz}/students')
def add_student(req, clazz):
    c = my_clazz(teacher(req), clazz)
    name = (req.p.get('username') or req.p.get('name') or '').strip()
    if not name or first('users', username=name):
        invalid('用户名为空或已被使用')
    code = '%06d' % secrets.randbelow(1000000)
    u = new('users', type='Student', username=name, name=name, password=code, authcode=code)
    u['usercode'] = 'S%04d' % u['id']
    new('studentships', clazz_id=c['id'], student_id=u['id'], joined_at=now())
    return j_user(u)


@route('POST', '/v2/teachers/clazzes/{clazz}/students/{student}/reset_password')
def reset_student_password(req, clazz, student):
    u = clazz_student(req, clazz, student)
    u['password'] = '%06d' % secrets.randbelow(1000000)
    return {'id': u['id'], 'password': u['password']}


@route('PATCH', '/v2/teachers/clazzes/{clazz}/students/{student}')
def rename_student(req, clazz, student):
    u = clazz_student(req, clazz, student)
    u['name'] = (req.p.get('name') or '').strip() or invalid('姓名不能为空')
    return j_user(u)


def notice_fields(req, n):
    p = req.p
    fields = {'title': (p.get('title', n.get('title')) or '').strip() or invalid('标题不能为空'),
              'content': (p.get('content', n.get('content')) or '').strip() or invalid('内容不能为空'),
              'expired_at': when(p.get('expired_at')) or n.get('expired_at') or invalid('请选择过期时间')}
    if fields['expired_at'] <= now():
        invalid('过期时间必须晚于现在')
    return fields


@route('POST', '/v2/teachers/clazzes/{clazz}/notices')
def notice_create(req, clazz):
    c = my_clazz(teacher(req), clazz)
    fields = notice_fields(req, {})
    return j_notice(new('notices', clazz_id=c['id'], category='clazz', publisher_name=req.user['name'], modal=False, channels=[], read_by=[], published_at=now(), **fields), req.user)


@route('PUT', '/v2/teachers/clazzes/{clazz}/notices/{notice}')
def notice_update(req, clazz, notice):
    n = row('notices', notice)
    if n['clazz_id'] != my_clazz(teacher(req), clazz)['id']:
        fail(404, '记录不存在')
    n.update(notice_fields(req, n))
    return j_notice(n, req.user)


# K. other
@route('GET', '/v2/apps/android{/flavor}', 'client')
def app_versions(req, flavor=None):
    return [dict(pick(a, 'id', 'version', 'target', 'notes'), released_on=day(a['released_on']), expired_on=day(a.get('expired_on')), download_url=url(a['file']))
            for a in T['apps'].values() if a['target'] in (None, flavor)]


# ---------- HTTP ----------
def nest(pairs):
    root = {}
    for key, value in pairs:
        path = [key.split('[', 1)[0]] + re.findall(r'\[([^\]]*)\]', key)
        node = root
        for i, part in enumerate(path):
            last, nxt = i == len(path) - 1, path[i + 1] if i + 1 < len(path) else None
            if part == '':
                if last:
                    node.append(value)
                    break
                if not node or not isinstance(node[-1], dict) or nxt in node[-1]:
                    node.append({})
                node = node[-1]
            elif last:
                node[part] = value
            else:
                if not isinstance(node.get(part), (dict, list)):
                    node[part] = [] if nxt == '' else {}
                node = node[part]
    return root


def form_pairs(headers, body):
    kind = headers.get('Content-Type') or ''
    if kind.startswith('multipart/'):
        message = BytesParser(policy=policy.HTTP).parsebytes(b'Content-Type: ' + kind.encode() + b'\r\n\r\n' + body)
        return [(part.get_param('name', header='content-disposition'),
                 {'filename': part.get_filename(), 'data': part.get_payload(decode=True)} if part.get_filename() else part.get_payload(decode=True).decode())
                for part in message.iter_parts()]
    return parse_qsl(body.decode(), keep_blank_values=True) if body else []


def authenticate(kind, headers):
    auth = headers.get('Authorization') or ''
    if kind == 'client':
        try:
            given = base64.b64decode(auth[6:]).decode() if auth.startswith('Basic ') else None
        except ValueError:
            given = None
        if given != '%s:%s' % (PROPS['CLIENT_ID'], PROPS['CLIENT_SECRET']):
            raise HttpError(401, {'error': 'invalid_client', 'error_description': '客户端认证失败'})
    elif kind == 'user':
        t = TOKENS.get(auth[7:]) if auth[:7].lower() == 'bearer ' else None
        if not t or t['expires'] < now():
            raise HttpError(401, {'error': 'invalid_token', 'error_description': '访问令牌无效或已过期'})
        return T['users'][t['uid']]


class Request:
    def __init__(self, command, headers, p):
        self.command, self.headers, self.p, self.user = command, headers, p, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def dispatch(self):
        target = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        status, headers = 200, {}
        try:
            found = [(fn, kind, m.groupdict()) for method, rx, fn, kind in ROUTES if method == self.command for m in [rx.fullmatch(target.path)] if m]
            if not found:
                fail(404, '找不到 %s %s' % (self.command, target.path))
            fn, kind, args = found[0]
            with LOCK:
                req = Request(self.command, self.headers, nest(parse_qsl(target.query, keep_blank_values=True) + form_pairs(self.headers, body)))
                req.user = authenticate(kind, self.headers)
                result = fn(req, **{k: v for k, v in args.items() if v is not None})
        except HttpError as e:
            status, result, headers = e.status, e.body, e.headers
        except Exception:
            traceback.print_exc()
            status, result = 500, {'error_messages': ['服务器错误']}
        ctype, data = result if isinstance(result, tuple) else ('text/plain; charset=utf-8', result.encode()) if isinstance(result, str) else \
            ('application/json; charset=utf-8', json.dumps(result, ensure_ascii=False).encode())
        self.send_response(status)
        for k, v in dict(headers, **{'Content-Type': ctype, 'Content-Length': str(len(data))}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch


def main():
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    server.daemon_threads = True

    def stop(*_):
        raise KeyboardInterrupt
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print('listening on 127.0.0.1:%d' % PORT, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
