#!/usr/bin/env python3
"""Writes the resources that the Java code names and res/ lacks (a build tool, run by hand).

It reads every R.<type>.<name> (and AppResources' names) under src/main/java and stubs/, and adds
to src/main/res what is not there yet: ids, strings, colours, dimens, integers, arrays, styles,
anims, menus, placeholder drawables (one solid PNG each) and layouts holding the views that the
classes inflating them look up, with the types that they cast them to. What already stands in
res/ is left alone, so resources written by hand win.
Usage: python3 tools/genres.py
"""
import hashlib, os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
SRC = [os.path.join(ROOT, 'src/main/java'), os.path.join(ROOT, 'stubs')]

WIDGETS = {'View', 'TextView', 'ImageView', 'Button', 'EditText', 'ImageButton', 'LinearLayout',
           'RelativeLayout', 'FrameLayout', 'ScrollView', 'HorizontalScrollView', 'ListView',
           'GridView', 'ProgressBar', 'CheckBox', 'RadioButton', 'RadioGroup', 'Spinner', 'SeekBar',
           'Switch', 'ToggleButton', 'RatingBar', 'WebView', 'VideoView', 'ViewStub',
           'ViewFlipper', 'AutoCompleteTextView', 'MultiAutoCompleteTextView', 'TableLayout',
           'TableRow', 'CheckedTextView', 'Space', 'ViewAnimator', 'ImageSwitcher', 'TextSwitcher',
           'DatePicker', 'TimePicker', 'NumberPicker', 'SurfaceView', 'TextureView', 'Chronometer',
           'ExpandableListView', 'GridLayout', 'CalendarView', 'SearchView', 'Toolbar', 'TabHost',
           'TabWidget', 'QuickContactBadge'}
ABSTRACT = {'ViewGroup': 'FrameLayout', 'AdapterView': 'ListView', 'AbsListView': 'ListView',
            'CompoundButton': 'CheckBox', 'AbsSeekBar': 'SeekBar', 'AbsSpinner': 'Spinner'}
PKGS = {'android.support.v7.widget', 'android.support.v4.view', 'android.support.v4.widget',
        'android.support.design.widget', 'android.widget', 'android.view', 'android.webkit'}


def java_files():
    for base in SRC:
        for root, _, files in os.walk(base):
            for f in files:
                if f.endswith('.java') and '.2.java' not in f:
                    yield os.path.join(root, f)


def words(name):
    return re.sub(r'(?<=[a-z])(?=[A-Z])', ' ', name).replace('_', ' ').strip()


def color_of(name, light=False):
    n = name.lower()
    for k, v in (('transparent', '#00000000'), ('white', '#FFFFFF'), ('black', '#000000'),
                 ('red', '#D32F2F'), ('green', '#388E3C'), ('blue', '#1976D2'),
                 ('grey', '#9E9E9E'), ('gray', '#9E9E9E'), ('yellow', '#FBC02D'),
                 ('orange', '#F57C00'), ('pink', '#C2185B'), ('purple', '#7B1FA2')):
        if k in n:
            return v
    h = hashlib.md5(name.encode()).digest()
    r, g, b = (60 + h[0] % 140, 60 + h[1] % 140, 60 + h[2] % 140)
    return '#%02X%02X%02X' % (r, g, b)


def png(path, name):
    c = color_of(name)
    if len(c) == 9:
        rgba = (0, 0, 0, 0)
    else:
        rgba = (int(c[1:3], 16), int(c[3:5], 16), int(c[5:7], 16), 255)
    w = h = 24
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    with open(path, 'wb') as f:
        f.write(data)


def existing(rtype):
    """Names of rtype that res/ already holds."""
    have = set()
    if not os.path.isdir(RES):
        return have
    for d in os.listdir(RES):
        full = os.path.join(RES, d)
        if d.split('-')[0] == rtype:
            have |= {os.path.splitext(f)[0].split('.')[0] for f in os.listdir(full)}
        if d.split('-')[0] == 'values':
            for f in os.listdir(full):
                s = open(os.path.join(full, f), encoding='utf-8').read()
                if rtype == 'id':
                    have |= set(re.findall(r'<item\s+(?:type="id"\s+name="(\w+)"|name="(\w+)"\s+type="id")', s) and
                                [a or b for a, b in re.findall(r'<item\s+(?:type="id"\s+name="(\w+)"|name="(\w+)"\s+type="id")', s)])
                elif rtype == 'array':
                    have |= set(re.findall(r'<(?:string-|integer-)?array\s+name="(\w+)"', s))
                else:
                    have |= set(re.findall(r'<%s\s+name="([\w.]+)"' % rtype, s))
    if rtype == 'id':
        for d in os.listdir(RES):
            if d.startswith('layout') or d.startswith('menu'):
                for f in os.listdir(os.path.join(RES, d)):
                    have |= set(re.findall(r'@\+id/(\w+)', open(os.path.join(RES, d, f)).read()))
    return have


def main():
    refs = {}
    files = {}
    for path in java_files():
        s = open(path, encoding='utf-8', errors='replace').read()
        s = re.sub(r'AppResources\.(\w+)Resources\.', lambda m: 'R.%s.' % m.group(1).lower(), s)
        files[path] = s
        for t, n in re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', s):
            refs.setdefault(t, set()).add(n)

    # Every resource that AppResources holds by number exists, whether or not it is read.
    cur = None
    for line in files.get(os.path.join(SRC[0], 'com/fenroza/app/AppResources.java'), '').split('\n'):
        m = re.search(r'class (\w+)Resources', line) or re.search(r'int (\w+) =', line)
        if m and 'class' in line:
            cur = m.group(1).lower()
        elif m:
            refs.setdefault(cur, set()).add(m.group(1))

    # Views looked up per class (inner classes A$N count as A), and layouts per class.
    looked, layouts, cases, menus, owners = {}, {}, {}, {}, {}
    for path, s in files.items():
        cls = os.path.basename(path)[:-5].split('$')[0]
        pkg = re.search(r'^package\s+([\w.]+);', s, re.M)
        pkg = pkg.group(1) if pkg else ''
        imports = dict((i.split('.')[-1], i) for i in re.findall(r'^import\s+([\w.]+);', s, re.M))
        def fqn(t):
            t = t.split('<')[0]
            if '.' in t:
                return t
            if t in ABSTRACT:
                return ABSTRACT[t]
            if t in imports:
                i = imports[t]
                return t if i.rsplit('.', 1)[0] in ('android.widget', 'android.view', 'android.webkit') else i
            if t in WIDGETS:
                return t
            return pkg + '.' + t
        decl = {}
        for t, v in re.findall(r'([A-Z][\w.]*(?:<[\w<>, .?]*>)?)\s+(\w+)\s*[;=,)]', s):
            decl.setdefault(v, t)
        found = looked.setdefault(cls, {})
        for m in re.finditer(r'findViewById\(\s*R\.id\.(\w+)\s*\)', s):
            vid = m.group(1)
            before = s[max(0, m.start() - 200):m.start()]
            c = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*\(?\s*(?:[\w.()\[\]]*\.)?$', before)
            a = re.search(r'(\w+)\s*=\s*(?:\([^()]*\)\s*)?(?:[\w.()\[\]]*\.)?$', before)
            if c and c.group(1) not in ('View',):
                t = fqn(c.group(1))
            elif a and a.group(1) in decl and decl[a.group(1)] not in ('View', 'final'):
                t = fqn(decl[a.group(1)])
            else:
                t = found.get(vid, 'View')
            if found.get(vid, 'View') == 'View':
                found[vid] = t
        for n in re.findall(r'R\.layout\.(\w+)', s):
            layouts.setdefault(n, set()).add(cls)
            owners.setdefault(cls, set()).add(n)
        for n in re.findall(r'R\.menu\.(\w+)', s):
            menus.setdefault(n, set()).add(cls)
        cases.setdefault(cls, set()).update(re.findall(r'(?:case\s+|getItemId\(\)\s*==\s*)R\.id\.(\w+)', s))
    # A class with lookups and no layout of its own shares the layouts of the classes naming it.
    for cls, found in looked.items():
        if found and cls not in owners:
            for other, s in files.items():
                oc = os.path.basename(other)[:-5].split('$')[0]
                if oc != cls and oc in owners and re.search(r'\b%s\b' % re.escape(cls), s):
                    for n in owners[oc]:
                        layouts.setdefault(n, set()).add(cls)

    os.makedirs(os.path.join(RES, 'values'), exist_ok=True)
    def values(fname, rtype, make):
        have = existing(rtype)
        new = sorted(refs.get(rtype, set()) - have)
        if not new:
            return
        path = os.path.join(RES, 'values', fname)
        body = open(path).read().replace('</resources>\n', '') if os.path.exists(path) else '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
        body += ''.join(make(n) for n in new) + '</resources>\n'
        open(path, 'w').write(body)

    def string(n):
        args = 0
        for path, s in files.items():
            for m in re.finditer(r'getString\(\s*R\.string\.%s\s*,([^;]*)' % n, s):
                depth, count = 0, 1
                for ch in m.group(1):
                    if ch in '([{': depth += 1
                    elif ch in ')]}':
                        if depth == 0: break
                        depth -= 1
                    elif ch == ',' and depth == 0: count += 1
                args = max(args, count)
        text = words(n).capitalize() + ''.join(' %%%d$s' % (i + 1) for i in range(args))
        return '    <string name="%s">%s</string>\n' % (n, text.replace("'", "\\'"))
    values('strings.xml', 'string', string)
    values('colors.xml', 'color', lambda n: '    <color name="%s">%s</color>\n' % (n, color_of(n)))
    def dimen(n):
        m = re.search(r'(\d+)(dp|sp)?$', n)
        v = '%sdp' % m.group(1) if m else ('14sp' if 'text' in n else '8dp')
        return '    <dimen name="%s">%s</dimen>\n' % (n, v)
    values('dimens.xml', 'dimen', dimen)
    values('integers.xml', 'integer', lambda n: '    <integer name="%s">%d</integer>\n' % (n, 300 if 'desc' in n or 'length' in n else 60))
    values('arrays.xml', 'array', lambda n: '    <string-array name="%s">\n%s    </string-array>\n' % (
        n, ''.join('        <item>%s %d</item>\n' % (words(n).split(' ')[0].capitalize(), i + 1) for i in range(3))))
    def style(n):
        if 'Theme' in n and 'Dialog' in n:
            return '    <style name="%s" parent="Theme.AppCompat.Light.Dialog"/>\n' % n
        if 'Animation' in n or 'Anim' in n:
            return ('    <style name="%s">\n        <item name="android:windowEnterAnimation">@android:anim/fade_in</item>\n'
                    '        <item name="android:windowExitAnimation">@android:anim/fade_out</item>\n    </style>\n') % n
        return '    <style name="%s" parent="Theme.AppCompat.Light.NoActionBar"/>\n' % n
    values('styles.xml', 'style', style)
    menu_ids = set()
    for n in refs.get('menu', ()):
        for cls in menus.get(n, ()):
            menu_ids |= cases.get(cls, set()) - set(looked.get(cls, {}))

    # Layouts.
    os.makedirs(os.path.join(RES, 'layout'), exist_ok=True)
    have = existing('layout')
    placed = set()
    A = 'xmlns:android="http://schemas.android.com/apk/res/android"'
    for n in sorted(refs.get('layout', set())):
        views = {}
        for cls in sorted(layouts.get(n, ())):
            for vid, t in looked.get(cls, {}).items():
                if views.get(vid, 'View') == 'View':
                    views[vid] = t
        placed |= set(views)
        if n in have:
            continue
        lines = ['<?xml version="1.0" encoding="utf-8"?>',
                 '<LinearLayout %s' % A,
                 '    android:layout_width="match_parent"', '    android:layout_height="wrap_content"',
                 '    android:orientation="vertical">']
        for vid, t in sorted(views.items()):
            extra = ''
            simple = t.split('.')[-1]
            if simple in ('Button', 'TextView', 'EditText', 'CheckBox', 'RadioButton') or simple.endswith('TextView') or simple.endswith('Button'):
                extra = ' android:text="%s"' % words(vid).capitalize()
            lines.append('    <%s android:id="@+id/%s"\n        android:layout_width="match_parent" android:layout_height="wrap_content"%s/>' % (t, vid, extra))
        lines.append('</LinearLayout>')
        open(os.path.join(RES, 'layout', n + '.xml'), 'w').write('\n'.join(lines) + '\n')

    # Menus: the ids that their classes switch on and don't look up.
    os.makedirs(os.path.join(RES, 'menu'), exist_ok=True)
    have = existing('menu')
    for n in sorted(refs.get('menu', set()) - have):
        items = set()
        for cls in menus.get(n, ()):
            items |= cases.get(cls, set()) - set(looked.get(cls, {}))
        body = ''.join('    <item android:id="@+id/%s" android:title="%s"/>\n' % (i, words(i).capitalize()) for i in sorted(items))
        open(os.path.join(RES, 'menu', n + '.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<menu %s>\n%s</menu>\n' % (A, body))

    # Ids that no layout or menu holds.
    refs['id'] = refs.get('id', set()) - placed - menu_ids
    values('ids.xml', 'id', lambda n: '    <item type="id" name="%s"/>\n' % n)

    # Anims.
    os.makedirs(os.path.join(RES, 'anim'), exist_ok=True)
    have = existing('anim')
    layout_anims = set()
    for s in files.values():
        layout_anims |= set(re.findall(r'loadLayoutAnimation\([^;]*R\.anim\.(\w+)', s))
    for n in sorted(refs.get('anim', set()) - have):
        if n in layout_anims:
            base = n.rsplit('_', 1)[0]
            body = '<layoutAnimation %s android:animation="@anim/%s"/>' % (A, base if base in refs['anim'] else 'fade_in')
        elif 'out' in n or 'exit' in n or 'hide' in n:
            body = '<alpha %s android:duration="300" android:fromAlpha="1.0" android:toAlpha="0.0"/>' % A
        elif 'blink' in n:
            body = '<alpha %s android:duration="500" android:fromAlpha="0.2" android:toAlpha="1.0" android:repeatMode="reverse" android:repeatCount="3"/>' % A
        elif 'rotat' in n:
            body = '<rotate %s android:duration="800" android:fromDegrees="0" android:toDegrees="360" android:pivotX="50%%" android:pivotY="50%%"/>' % A
        else:
            body = '<alpha %s android:duration="300" android:fromAlpha="0.0" android:toAlpha="1.0"/>' % A
        open(os.path.join(RES, 'anim', n + '.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + body + '\n')

    # Drawables: one solid PNG each.
    os.makedirs(os.path.join(RES, 'drawable'), exist_ok=True)
    have = existing('drawable')
    for n in sorted(refs.get('drawable', set()) - have):
        png(os.path.join(RES, 'drawable', n + '.png'), n)

    # Raw sounds: a tenth of a second of silence each.
    os.makedirs(os.path.join(RES, 'raw'), exist_ok=True)
    have = existing('raw')
    for n in sorted(refs.get('raw', set()) - have):
        frames = b'\0\0' * 800
        wav = (b'RIFF' + struct.pack('<I', 36 + len(frames)) + b'WAVEfmt ' +
               struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16) + b'data' +
               struct.pack('<I', len(frames)) + frames)
        open(os.path.join(RES, 'raw', n + '.wav'), 'wb').write(wav)


if __name__ == '__main__':
    main()
