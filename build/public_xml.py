# Dev tool, run by hand after adding resources: python3 build/public_xml.py
# writes res/values/public.xml: every resource defined in res pinned to its id in R.java
import re, os, glob, sys
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
rjava = open(root + '/src/main/java/com/obtevan/myandroidauto/R.java').read()
ids = {}
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, val in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
        ids[(cls, name)] = val
defined = set()
res = root + '/src/main/res'
for f in glob.glob(res + '/*/*'):
    d = os.path.basename(os.path.dirname(f)).split('-')[0]
    name = os.path.splitext(os.path.basename(f))[0]
    if name.endswith('.9'): name = name[:-2]
    if d == 'values':
        if os.path.basename(f) in ('public.xml', 'ids.xml'): continue
        txt = open(f).read()
        for t, n in re.findall(r'<(string|color|style|array|string-array|integer-array|dimen|item type="\w+")\s+name="([\w.]+)"', txt):
            t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
            t = re.sub(r'item type="(\w+)"', r'\1', t)
            defined.add((t, n.replace('.', '_')))
    else:
        defined.add((d, name))
        if d == 'layout':
            for n in re.findall(r'@\+id/(\w+)', open(f).read()):
                defined.add(('id', n))
out = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Pins each resource the app defines to its id in the committed R.java (anim moved to type 3: aapt\'s type 1 must be attr). -->',
       '<resources>']
missing = []
for t, n in sorted(defined):
    if (t, n) in ids:
        out.append('    <public type="%s" name="%s" id="%s" />' % (t, n, ids[(t, n)]))
    else:
        missing.append((t, n))
out.append('</resources>')
idl = sorted(n for t, n in defined if t == 'id')
open(res + '/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- aapt v1 pins an id only when it is declared in values. -->\n<resources>\n'
    + ''.join('    <item type="id" name="%s" />\n' % n for n in idl) + '</resources>\n')
open(res + '/values/public.xml', 'w').write('\n'.join(out) + '\n')
print('pinned', len(out) - 4, 'not in R.java:', missing)
