#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from AppResources.

Run after adding a resource: python3 tools/public_xml.py
public.xml pins every AppResources entry whose resource exists, so that R and AppResources hold
the same numbers. ids.xml declares each AppResources id that a layout, menu or the code names
(aapt 1 pins only ids declared in values).
"""
import glob, os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
JAVA = os.path.join(ROOT, 'src/main/java')
FILE_TYPES = {'layout', 'menu', 'xml', 'drawable', 'mipmap'}

def entries():
    cur = None
    for line in open(os.path.join(JAVA, 'installer/xapk/xapkinstaller/AppResources.java')):
        m = re.search(r'class (\w+) \{', line)
        if m:
            cur = m.group(1)
        m = re.search(r'public static int (\w+) = (0x[0-9a-f]+);', line)
        if m:
            yield cur, m.group(1), m.group(2)

def values_text():
    return ''.join(open(f).read() for f in glob.glob(RES + '/values*/*.xml')
                   if not f.endswith(('public.xml', 'ids.xml')))

def used_ids():
    text = ''.join(open(f).read() for f in glob.glob(RES + '/*/*.xml'))
    ids = set(re.findall(r'@\+?id/(\w+)', text))
    for f in glob.glob(JAVA + '/**/*.java', recursive=True):
        ids |= set(re.findall(r'\b(?:R|AppResources)\.id\.(\w+)', open(f).read()))
    return ids

def main():
    values = values_text()
    ids = used_ids()
    pinned, declared = [], []
    for kind, name, value in entries():
        if kind == 'id':
            if name not in ids:
                continue
            declared.append(name)
            res_name = name
        elif kind in FILE_TYPES:
            if not glob.glob(f'{RES}/{kind}*/{name}.*'):
                continue
            res_name = name
        else:
            names = re.findall(r'<(?:%s|item type="%s")[^>]*\bname="([^"]+)"' % (kind, kind), values)
            match = [n for n in names if n.replace('.', '_') == name]
            if not match:
                continue
            res_name = match[0]
        pinned.append(f'    <public type="{kind}" name="{res_name}" id="{value}"/>')
    with open(RES + '/values/public.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py from AppResources. -->\n<resources>\n'
                + '\n'.join(pinned) + '\n</resources>\n')
    with open(RES + '/values/ids.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py from AppResources. -->\n<resources>\n'
                + '\n'.join(f'    <item type="id" name="{n}"/>' for n in declared) + '\n</resources>\n')
    print(f'{len(pinned)} pinned, {len(declared)} ids')

if __name__ == '__main__':
    main()
